/*
 * Receives requests to move an item or remove one by position.
 */
package com.qualeren.gifmaker.listener

interface OnManageItemListener {
    fun onManageMove(fromPosition:Int,toPosition:Int)
    fun onManageRemove(position:Int)
}
