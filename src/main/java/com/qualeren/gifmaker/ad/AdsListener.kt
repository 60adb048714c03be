/*
 * Callback AdsUtil fires when an ad step ends, letting the caller continue.
 */
package com.qualeren.gifmaker.ad

interface AdsListener{
    fun callback(value: Any, where: Int)
}
