/*
 * Generic callback that delivers one item together with one associated value.
 */
package com.qualeren.gifmaker.ui.view.videotrimmer.thread

interface SingleCallback<T, V> {
    fun onSingleCallback(item: T, value: V)
}
