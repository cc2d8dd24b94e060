/*
 * Holds one guide program with its start and end in milliseconds.
 */
package com.Brileren.supremoplay

data class EpgProgram(
    val title: String,
    val description: String?,
    val startMillis: Long,
    val endMillis: Long,
    val rating: String? = null
)
