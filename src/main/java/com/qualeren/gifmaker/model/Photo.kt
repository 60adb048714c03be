package com.qualeren.gifmaker.model

import android.os.Parcel
import android.os.Parcelable

class Photo(var id:Long = 0, var path:String = "", override var bucketID: String = "", override var bucketName: String = "",var width:Int = 0,var height:Int = 0):Medium(bucketID,bucketName),Parcelable {

    /**
     * Reads fields in the exact order writeToParcel writes them; a null string throws here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeLong(id)
        parcel?.writeString(path)
        parcel?.writeString(bucketID)
        parcel?.writeString(bucketName)
        parcel?.writeInt(width)
        parcel?.writeInt(height)
    }

    /**
     * No file descriptors are written, so no special content flags.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the unparcelling factory through the static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Photo> {
        override fun createFromParcel(parcel: Parcel): Photo {
            return Photo(parcel)
        }

        override fun newArray(size: Int): Array<Photo?> {
            return arrayOfNulls(size)
        }
    }

}
