package com.Brileren.supremoplay

// Modelo de dados para o app da loja
data class StoreApp(
    val name: String,
    val description: String,
    val imageUrl: String,
    val downloadUrl: String,
    val iconKey: String,
    val colorHex: String // cor do nome em hexadecimal (ex: "00BCD4")
)
