/*
 * Episode is moved between Android components as a Parcelable. writeToParcel writes its fields one
 * after another, with an int flag before the optional EpisodeInfo, and Creator reads them back in
 * the same order, so the two methods must be changed together.
 */
package com.Brileren.supremoplay

import android.os.Parcel
import android.os.Parcelable

data class Episode(
     val id: String,
    val episodeNum: Int,
     val seasonNum: Int,
     val title: String?,
    val containerExtension: String?,
      val info: EpisodeInfo?,
     val customSid: String?,
     val added: String?,
     val season: Int,
    val directSource: String?
) : Parcelable {
    /**
     * Parcels are read by position, so a field added or moved here without the same change in
     * createFromParcel shifts every value that follows.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(episodeNum)
        dest.writeInt(seasonNum)
        dest.writeString(title)
        dest.writeString(containerExtension)
        // Marcador de presença: 0 = sem info, 1 = info em seguida
        if (info == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            info.writeToParcel(dest, flags)
        }
        dest.writeString(customSid)
        dest.writeString(added)
        dest.writeInt(season)
        dest.writeString(directSource)
    }
    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Episode> {
        override fun createFromParcel(parcel: Parcel): Episode {
            // The id is read with a non-null assertion, so a parcel holding a null id throws here.
            return Episode(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else EpisodeInfo.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString()
            )
        }
        override fun newArray(size: Int): Array<Episode?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android looks up by that name when it
         * rebuilds the object.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Episode> = Creator()
    }
}
