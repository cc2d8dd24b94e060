/*
 * Home category value: key, display name, optional image resource defaulting to null.
 */
package com.Brileren.supremoplay

data class HomeCategory(
    val key: String,
    val displayName: String,
    val imageRes: Int? = null
)
