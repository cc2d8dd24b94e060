package com.Brileren.supremoplay

// Modelo de resultado de pesquisa
data class SearchResult(
    val id: String,
    val name: String,
    val imageUrl: String?,
    val type: SearchResultType,
    val relevance: Double,
    val data: Any
)
