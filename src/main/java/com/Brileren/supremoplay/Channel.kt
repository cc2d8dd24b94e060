package com.Brileren.supremoplay

/**
 * Being a data class, equality and copy cover all four fields.
 */
data class Channel(
    val streamId: Int,
    val name: String,
    val icon: String,
    val categoryId: String
)
