/*
 * Holds one category's string id and display name, both required.
 */
package com.Brileren.supremoplay

data class VodCategory(
    val id: String,
    val name: String
)
