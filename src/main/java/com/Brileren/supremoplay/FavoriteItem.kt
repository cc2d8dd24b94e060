package com.Brileren.supremoplay

/**
 * Item de favorito: películas y series.
 */
data class FavoriteItem(
    val id: String,
    val isSeries: Boolean,
    val title: String,
    val createdAt: String? = null
)
