/*
 * Carries a video's optional duration and bitrate between Android components as a Parcelable.
 */
package com.Brileren.supremoplay

import android.os.Parcel
import android.os.Parcelable

data class Video(
    val duration: Int?,
    val bitrate: Int?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Write order must mirror createFromParcel, with flag then value for duration and then for
        // bitrate; for duration 120 and a null bitrate the parcel holds 1, 120, 0.
        parcel.writeInt(if (duration != null) 1 else 0)
        if (duration != null) parcel.writeInt(duration)
        parcel.writeInt(if (bitrate != null) 1 else 0)
        if (bitrate != null) parcel.writeInt(bitrate)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Video> {
        // Each value is preceded by a 0/1 flag telling whether it is present
        override fun createFromParcel(parcel: Parcel): Video = Video(
            if (parcel.readInt() == 0) null else parcel.readInt(),
            if (parcel.readInt() == 0) null else parcel.readInt()
        )

        /**
         * The array slots stay null until the caller fills them.
         */
        override fun newArray(size: Int): Array<Video?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Video> = Creator()
    }
}
