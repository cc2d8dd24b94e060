package com.Brileren.supremoplay

/**
 * Resultado del listado de favoritos con películas y series.
 */
data class FavoritesListResult(
    val series: List<FavoriteItem>,
    val movies: List<FavoriteItem>
)
