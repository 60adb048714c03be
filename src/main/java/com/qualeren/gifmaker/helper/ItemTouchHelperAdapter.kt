/*
 * Callbacks an adapter implements to react to item drags and dismissals.
 */
package com.qualeren.gifmaker.helper

interface ItemTouchHelperAdapter {
    fun onItemMove(fromPosition: Int, toPosition: Int):Boolean
    fun onItemDismiss(position: Int)
}
