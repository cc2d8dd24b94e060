package com.Brileren.supremoplay

import android.content.Context

/**
 * Helper para mapear nomes de categorias para ícones
 */
object CategoryIconMapper {
    
    /**
     * Insertion order matters because the partial search returns the first key that matches, e.g.
     * "novelas mexicanas hd" contains "novelas" before "novelas mexicanas" and maps to novelas.
     */
    private val iconMap = linkedMapOf<String, String>(
        // Streaming Services
        "netflix" to "netflix",
        "disney" to "disney",
        "disney+" to "disney",
        "hbo" to "hbo_max",
        "hbo max" to "hbo_max",
        "amazon" to "amazon_prime",
        "prime video" to "amazon_prime",
        "apple" to "apple_tv",
        "apple tv" to "apple_tv",
        "paramount" to "paramount",
        "star+" to "star",
        "star" to "star",
        "globoplay" to "globoplay",
        "discovery" to "discovery_plus",
        "nat geo" to "nat_geo",
        "national geographic" to "nat_geo",
        
        // Categories
        "animes" to "animes",
        "anime" to "animes",
        "desenhos" to "desenhos",
        "desenho" to "desenhos",
        "novelas" to "novelas",
        "novela" to "novelas",
        "novelas mexicanas" to "novelas_mexicanas",
        "doramas" to "doramas",
        "dorama" to "doramas",
        "dramas turcos" to "dramas_turcos",
        "reality" to "reality_show",
        "reality show" to "reality_show",
        "exclusivas" to "exclusivas",
        "exclusivos" to "exclusivas",
        
        // Brazilian content
        "brasil paralelo" to "brasil_paralelo",
        
        // Adult content
        "adulto" to "adult_category",
        "xxx" to "adult_category",
        "18+" to "adult_category"
    )
    
    /**
     * Obtém o ID do drawable para uma categoria
     * @param categoryName Nome da categoria
     * @return Resource ID do ícone ou null se não encontrar
     */
    fun getIconForCategory(context: Context, categoryName: String): Int? {
        // Keys are stored lowercase without surrounding spaces, so " Netflix " finds "netflix".
        val normalizedName = categoryName.lowercase().trim()
        
        // Procura correspondência exata
        iconMap[normalizedName]?.let { iconName ->
            return getDrawableId(context, iconName)
        }
        
        // Procura correspondência parcial
        for ((key, iconName) in iconMap) {
            // Either direction counts: "netflix 4k" contains "netflix", and "prime" is contained
            // in "prime video". An empty name is contained in every key, so it matches none.
            if (normalizedName.contains(key) || (normalizedName.isNotEmpty() && key.contains(normalizedName))) {
                // The first matching key ends the search, even when its drawable is absent and
                // null is returned.
                return getDrawableId(context, iconName)
            }
        }
        
        return null
    }
    
    /**
     * Obtém o resource ID do drawable a partir do nome
     */
    private fun getDrawableId(context: Context, name: String): Int? {
        val resourceId = context.resources.getIdentifier(
            name,
            "drawable",
            context.packageName
        )
        // getIdentifier returns 0 when no drawable has that name.
        return if (resourceId != 0) resourceId else null
    }
}
