package com.Brileren.supremoplay

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * One movie of the panel's get_vod_streams list. The serialized names are the panel's keys, so Gson
 * reads that list straight into Movie; the screens build it positionally in the same order.
 * Every field has a default, so Kotlin emits a no-arg constructor and Gson keeps the defaults for
 * absent keys.
 */
data class Movie(
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_icon") val icon: String = "",
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("container_extension") val containerExtension: String = "mp4",
    @SerializedName("genre") val genre: String? = null,
    @SerializedName("director") val director: String? = null,
    @SerializedName("cast") val cast: String? = null,
    @SerializedName(value = "release_date", alternate = ["releaseDate"]) val releaseDate: String? = null
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Same order as createFromParcel reads.
        dest.writeInt(streamId)
        dest.writeString(name)
        dest.writeString(icon)
        dest.writeString(rating)
        dest.writeString(plot)
        dest.writeString(categoryId)
        dest.writeString(categoryName)
        dest.writeString(containerExtension)
        dest.writeString(genre)
        dest.writeString(director)
        dest.writeString(cast)
        dest.writeString(releaseDate)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Movie> {
        override fun createFromParcel(parcel: Parcel): Movie {
            return Movie(
                streamId = parcel.readInt(),
                name = parcel.readString() ?: "",
                icon = parcel.readString() ?: "",
                rating = parcel.readString(),
                plot = parcel.readString(),
                categoryId = parcel.readString(),
                categoryName = parcel.readString(),
                containerExtension = parcel.readString() ?: "mp4",
                genre = parcel.readString(),
                director = parcel.readString(),
                cast = parcel.readString(),
                releaseDate = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Movie?> = arrayOfNulls(size)
    }
}
