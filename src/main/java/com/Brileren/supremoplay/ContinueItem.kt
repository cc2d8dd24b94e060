package com.Brileren.supremoplay

// Item da lista de "continuar assistindo"
data class ContinueItem(
    val id: String,
    val isSeries: Boolean,
    val title: String,
    val subtitle: String?,
    val imageUrl: String?,
    var backdropUrl: String? = null, // pode ser preenchido depois
    val positionMs: Long,
    val durationMs: Long,
    val season: Int? = null,
    val episode: Int? = null
)
