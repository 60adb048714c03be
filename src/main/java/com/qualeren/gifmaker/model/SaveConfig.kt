package com.qualeren.gifmaker.model

/**
 * type 0 saves a GIF, 1 a video; width and height are the export size.
 */
data class SaveConfig(var type:Int = 0, var quality:Int = 0, var width:Int = 0, var height:Int = 0)
