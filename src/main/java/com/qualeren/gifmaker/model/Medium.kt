/*
 * Open base holding a bucket ID and name, which Gif overrides.
 */
package com.qualeren.gifmaker.model

open class Medium(open var bucketID:String, open var bucketName:String)
