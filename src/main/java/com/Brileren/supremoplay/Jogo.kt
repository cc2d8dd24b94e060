/*
 * Holds one match record read from JSON through Gson, each property taken from the key named in
 * its @SerializedName. It also derives canaisFormatados, which turns the raw canal text into a
 * comma-separated list of at most three entries.
 */
package com.Brileren.supremoplay

import com.google.gson.annotations.SerializedName

data class Jogo(
    @SerializedName("competicao") val competicao: String,
    @SerializedName("img_competicao_url") val imgCompeticaoUrl: String?,
    @SerializedName("horario") val horario: String,
    @SerializedName("time1") val time1: String,
    @SerializedName("time2") val time2: String,
    @SerializedName("img_time1_url") val imgTime1Url: String?,
    @SerializedName("img_time2_url") val imgTime2Url: String?,
    @SerializedName("status") val status: String,
    @SerializedName("placar_time1") val placarTime1: String?,
    @SerializedName("placar_time2") val placarTime2: String?,
    @SerializedName("canal") val canal: String,
    @SerializedName("img_canal_url") val imgCanalUrl: String?,
    @SerializedName("data_jogo") val dataJogo: String,

    @SerializedName("destaque") val destaque: Boolean?,
    @SerializedName("id") val id: Int?,
    @SerializedName("link") val link: String?
) {
    // Separa as redes conhecidas por vírgula, filtra entradas inválidas e devolve no máximo três canais
    val canaisFormatados: String get() {
        // Blank or whitespace-only text yields an empty string.
        if (canal.isBlank()) return ""

        var canaisClean = canal

        val redes = listOf(
            "Disney\\+", "Star\\+", "HBO", "Paramount\\+", "Premiere",
            "Sportv", "TNT", "DAZN", "Max", "Prime Video", "Globoplay",
            "Apple TV", "Youtube", "Twitch", "CazéTV", "Nosso Futebol",
            "Dale", "Goat", "ESPN", "SBT", "Globo", "Band", "Record", "RedeTV"
        )

        for (rede in redes) {
            try {
                // The names are matched case-insensitively, with `+` escaped. A name counts only
                // when whitespace comes before it: the whitespace is dropped and ", " is inserted,
                // so "Sportv Premiere" becomes "Sportv, Premiere". A name at the very start is
                // left unchanged.
                val regex = "(?i)(\\s)($rede)".toRegex()
                canaisClean = regex.replace(canaisClean, ", $2")
            } catch (e: Exception) { }
        }

        // Both original and inserted commas split the text. "Premium" is removed from each piece,
        // so "Premiere Premium" leaves "Premiere".
        val lista = canaisClean.split(",")
            .map { it.replace("Premium", "", ignoreCase = true).trim() }
            .filter {
                // Drops pieces that are empty, 35 or more characters long, or that contain any of
                // the listed words.
                it.isNotEmpty() &&
                        it.length < 35 &&
                        !it.contains("Jogos", ignoreCase = true) &&
                        !it.contains("Descobrir", ignoreCase = true) &&
                        !it.contains("Guia", ignoreCase = true) &&
                        !it.contains("Copa", ignoreCase = true) &&
                        !it.contains("Campeonato", ignoreCase = true) &&
                        !it.contains("Streaming", ignoreCase = true)
            }

        // Only the first three pieces that pass the filter are kept, in their original order.
        return lista.take(3).joinToString(", ")
    }
}
