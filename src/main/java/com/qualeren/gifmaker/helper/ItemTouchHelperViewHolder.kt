/*
 * Hooks a view holder implements for its selected and cleared states.
 */
package com.qualeren.gifmaker.helper

interface ItemTouchHelperViewHolder {
    fun onItemSelected()
    fun onItemClear()
}
