/*
 * Holds one favorite entry, with an optional image URL, for display.
 */
package com.Brileren.supremoplay

data class FavoriteDisplayItem(
    val id: String,
    val isSeries: Boolean,
    val title: String,
    val imageUrl: String?
)
