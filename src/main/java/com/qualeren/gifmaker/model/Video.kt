package com.qualeren.gifmaker.model

/**
 * duration is in milliseconds, as MediaStore reports it.
 */
class Video(var id:Long = 0, var path:String = "", override var bucketID: String = "", override var bucketName: String = "",var width:Int = 0,var height:Int = 0,var duration:Long = 0):Medium(bucketID,bucketName)
