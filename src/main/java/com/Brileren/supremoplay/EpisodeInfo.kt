/*
 * Carries one episode's details across Android Parcels: writeToParcel flattens the five strings
 * and an optional Video, and the nested Creator rebuilds them in the same order, exposed through
 * the CREATOR field.
 */
package com.Brileren.supremoplay

import android.os.Parcel
import android.os.Parcelable

data class EpisodeInfo(
    val movieImage: String?,
    val plot: String?,
    val releaseDate: String?,
    val rating: String?,
    val duration: String?,
    val video: Video?
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(movieImage)
        dest.writeString(plot)
        dest.writeString(releaseDate)
        dest.writeString(rating)
        dest.writeString(duration)
        // A 1/0 marker precedes the Video so the reader knows whether its fields follow; a null
        // video writes only 0.
        dest.writeInt(if (video != null) 1 else 0)
        if (video != null) {
            video.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<EpisodeInfo> {
        override fun createFromParcel(parcel: Parcel): EpisodeInfo {
            // Reads must mirror writeToParcel's order exactly, since reordering would hand values
            // to the wrong fields.
            return EpisodeInfo(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Video.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<EpisodeInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EpisodeInfo> = Creator()
    }
}
