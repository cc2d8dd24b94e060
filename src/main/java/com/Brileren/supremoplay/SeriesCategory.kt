/*
 * A series category that Android can pass between components through a Parcel. The nullable
 * parentId is written as a presence flag followed by the value only when present, and the parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.Brileren.supremoplay

import android.os.Parcel
import android.os.Parcelable

data class SeriesCategory(
    val categoryId: String,
    val categoryName: String,
    val parentId: Int?
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(categoryId)
        parcel.writeString(categoryName)
        if (parentId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(parentId)
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SeriesCategory> {
        override fun createFromParcel(parcel: Parcel) = SeriesCategory(parcel)
        override fun newArray(size: Int) = arrayOfNulls<SeriesCategory>(size)
    }
}
