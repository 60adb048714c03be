/*
 * Value pairing a name and filter type with an adjust level, all private.
 */
package com.qualeren.gifmaker.model

import com.qualeren.gifmaker.util.GPUImageFilterTools

data class Filter(private val name:String,private val type:GPUImageFilterTools.FilterType,private val adjust:Int)
