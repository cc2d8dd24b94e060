/*
 * Holds continue-watching items split into a series list and a movie list.
 */
package com.Brileren.supremoplay

/**
 * Neither list is checked against each item's isSeries flag.
 */
data class ContinueListResult(
    val series: List<ContinueItem>,
    val movies: List<ContinueItem>
)
