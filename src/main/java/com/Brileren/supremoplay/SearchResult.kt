package com.Brileren.supremoplay

// Modelo de resultado de pesquisa
data class SearchResult(
    val id: String,
    val name: String,
    val icon: String?,
    val type: SearchResultType,
    val relevance: Double,
    val data: Any
)
