/*
 * Reports frame progress, then success with a nullable path or a nullable error.
 */
package com.qualeren.gifmaker.listener

interface VideoEndecListener {
    fun onProgress(frame:Int)
    fun onSuccess(path:String?)
    fun onFailure(error:String?)
}
