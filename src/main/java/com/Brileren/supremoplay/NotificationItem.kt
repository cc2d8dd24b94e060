/*
 * Holds one notification's id, title, message, creation time and global flag.
 */
package com.Brileren.supremoplay

data class NotificationItem(
    val id: Int,
    val title: String,
    val message: String,
    val createdAt: String,
    val isGlobal: Boolean
)
