package com.Brileren.supremoplay

import android.os.Parcel
import android.os.Parcelable

data class ContinueWatchingItem(
    val movieId: String,
    val title: String,
    val imageUrl: String,
    val positionMs: Int,
    val durationMs: Int,
    val containerExtension: String
) : Parcelable {

    // Método usado para "escrever" os dados no Parcel
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Write order must match the read order in createFromParcel exactly, because Parcel stores
        // values by position, not by name.
        dest.writeString(movieId)
        dest.writeString(title)
        dest.writeString(imageUrl)
        dest.writeInt(positionMs)
        dest.writeInt(durationMs)
        dest.writeString(containerExtension)
    }

    // Método de conteúdo de descrição (pode ser 0 na maioria dos casos simples como este)
    override fun describeContents(): Int {
        return 0
    }

    // Objeto companheiro para "criar" o objeto a partir do Parcel
    companion object CREATOR : Parcelable.Creator<ContinueWatchingItem> {
        /**
         * Each readString()!! throws if a null string was read, which cannot happen for data
         * written by writeToParcel since every string field is non-null.
         */
        override fun createFromParcel(parcel: Parcel): ContinueWatchingItem {
            return ContinueWatchingItem(
                movieId = parcel.readString()!!,
                title = parcel.readString()!!,
                imageUrl = parcel.readString()!!,
                positionMs = parcel.readInt(),
                durationMs = parcel.readInt(),
                containerExtension = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ContinueWatchingItem?> {
            return arrayOfNulls(size)
        }
    }
}
