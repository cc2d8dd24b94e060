/*
 * Holds one series' catalogue fields and lets them travel between Android components inside a
 * Parcel. writeToParcel writes every field in a fixed order, and CREATOR.createFromParcel reads
 * them back in exactly that order. Adding, removing or reordering a field therefore means changing
 * both methods together. Seasons are nested after a presence flag and a count, each serialised by
 * Season itself.
 */
package com.Brileren.supremoplay

import android.os.Parcel
import android.os.Parcelable

data class Series(
    val seriesId: String,
    val name: String,
    val cover: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val rating5based: String?,
    val backdropPath: List<String>? = null,
    val youtubeTrailer: String?,
    val episodeRunTime: String?,
    val categoryId: String,
    val categoryIds: List<String>? = null,
    val lastModified: String?,
    val seasons: List<Season>? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(seriesId)
        dest.writeString(name)
        dest.writeString(cover)
        dest.writeString(plot)
        dest.writeString(cast)
        dest.writeString(director)
        dest.writeString(genre)
        dest.writeString(releaseDate)
        dest.writeString(rating)
        dest.writeString(rating5based)
        // A null list is written as a marker, so createStringArrayList restores it as null rather
        // than as an empty list.
        dest.writeStringList(backdropPath)
        dest.writeString(youtubeTrailer)
        dest.writeString(episodeRunTime)
        dest.writeString(categoryId)
        dest.writeStringList(categoryIds)
        dest.writeString(lastModified)
        // Presence flag, then the count followed by each season written in place
        if (seasons != null) {
            dest.writeInt(1)
            dest.writeInt(seasons.size)
            for (season in seasons) {
                season.writeToParcel(dest, flags)
            }
        } else {
            dest.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    val ratingValue: Double? get() {
        // rating5based is tried before rating, and a blank or non-numeric value falls through to
        // the next one. Any parsed value of 5 or less is doubled, so "4.1" becomes 8.2 while "7.5"
        // stays 7.5. If neither value parses, the result is null.
        return listOf(rating5based, rating).firstNotNullOfOrNull { r ->
            r?.takeIf { it.isNotEmpty() }
                ?.toDoubleOrNull()
                ?.let { if (it <= 5.0) it * 2 else it }
        }
    }

    companion object CREATOR : Parcelable.Creator<Series> {
        override fun createFromParcel(parcel: Parcel): Series {
            // The three !! reads are seriesId, name and categoryId, and a null read at any of them
            // throws.
            return Series(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.createStringArrayList(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    // Each Season.CREATOR call must consume exactly what Season.writeToParcel
                    // wrote, or every later read shifts.
                    val size = parcel.readInt()
                    val list = ArrayList<Season>(size)
                    repeat(size) {
                        list.add(Season.CREATOR.createFromParcel(parcel))
                    }
                    list
                } else null
            )
        }

        /**
         * The returned array holds only nulls for the caller to fill.
         */
        override fun newArray(size: Int): Array<Series?> {
            return arrayOfNulls(size)
        }
    }
}
