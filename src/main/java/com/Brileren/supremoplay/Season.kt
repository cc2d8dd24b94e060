/*
 * Holds one season's number and optional details, and carries them through an Android Parcel. The
 * Parcel constructor must read fields in the same order writeToParcel writes them. The nullable
 * episode count goes as a presence flag followed by the value. CREATOR rebuilds Seasons and their
 * arrays.
 */
package com.Brileren.supremoplay

import android.os.Parcel
import android.os.Parcelable

data class Season(
    val seasonNumber: Int,
    val name: String?,
    val episodeCount: Int?,
    val airDate: String?,
    val cover: String?,
    val overview: String?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        // A leading 0 marks a missing episode count; otherwise the value follows
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(seasonNumber)
        dest.writeString(name)
        // For example, 10 episodes writes 1 then 10, while null writes only 0.
        if (episodeCount == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(episodeCount)
        }
        dest.writeString(airDate)
        dest.writeString(cover)
        dest.writeString(overview)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Season> {
        override fun createFromParcel(parcel: Parcel): Season = Season(parcel)
        override fun newArray(size: Int): Array<Season?> = arrayOfNulls(size)
    }
}
