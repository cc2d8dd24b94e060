/*
 * Reads series categories and series from JSON strings held in DataCache and turns them into
 * SeriesCategory and Series objects. An empty cache or a failed parse gives an empty list.
 * Categories are decoded as a list of maps with fallback keys. Series go through Gson's tree
 * model, so parseSeries handles each array element alone and a bad element is skipped without
 * losing the rest. When filterAdult is true, both paths drop items whose name contains an adult
 * keyword, and getSeriesByCategory reparses the whole series cache on every call.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

class SeriesService(private val context: Context) {
    
    companion object {
        private const val TAG = "SeriesService"
    }
    
    private val gson: Gson = Gson()
    
    
    /**
     * Obter todas as categorias de Séries do cache
     */
    fun getAllCategories(filterAdult: Boolean = true): List<SeriesCategory> {
        // Usar cache
        val cachedJson = DataCache.seriesCategoriesJson
        
        // A null or empty cache both mean nothing has been loaded, so the method returns an empty
        // list without calling Gson.
        if (cachedJson.isNullOrEmpty()) {
            Log.w(TAG, "Sem dados de categorias de séries no cache")
            return emptyList()
        }
        
        return try {
            // The anonymous TypeToken subclass carries the full generic list-of-maps type to Gson
            // at runtime.
            val listType = object : TypeToken<List<Map<String, Any>>>() {}.type
            val rawList = gson.fromJson<List<Map<String, Any>>>(cachedJson, listType)
            
            rawList.mapNotNull { map ->
                val categoryId = map["category_id"]?.toString() ?: map["id"]?.toString() ?: ""
                val categoryName = map["category_name"]?.toString() ?: map["name"]?.toString() ?: ""
                // parent_id is optional, and a missing or non-integer value gives null; for
                // example {"category_id":"7","category_name":"Drama","parent_id":"0"} yields
                // SeriesCategory("7", "Drama", 0).
                val parentId = map["parent_id"]?.toString()?.toIntOrNull()
                
                // Entries without an id or name are dropped before the adult check, and mapNotNull
                // removes every null returned here.
                if (categoryId.isEmpty() || categoryName.isEmpty()) null
                else if (filterAdult && isAdultCategory(categoryName)) null
                else SeriesCategory(categoryId, categoryName, parentId)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parsear categorias", e)
            emptyList()
        }
    }
    
    /**
     * Obter todas as séries do cache
     */
    fun getAllSeries(filterAdult: Boolean = true): List<Series> {
        // Usar cache
        val cachedJson = DataCache.seriesStreamsJson
        
        if (cachedJson.isNullOrEmpty()) {
            Log.w(TAG, "Sem dados de Séries no cache")
            return emptyList()
        }
        
        return try {
            val jsonArray = gson.fromJson(cachedJson, JsonArray::class.java)
            val seriesList = mutableListOf<Series>()
            
            for (element in jsonArray) {
                if (!element.isJsonObject) continue
                val obj = element.asJsonObject
                val series = parseSeries(obj)
                // A series is kept when it parsed and either filtering is off or its name has no
                // adult keyword.
                if (series != null && (!filterAdult || !isAdultSeries(series))) {
                    seriesList.add(series)
                }
            }
            
            Log.d(TAG, "Séries carregadas: ${seriesList.size}")
            seriesList
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parsear séries", e)
            emptyList()
        }
    }
    
    /**
     * Obter episódios de uma série (retorna sempre lista vazia)
     */
    suspend fun getEpisodes(seriesId: String): List<Episode> {
        return emptyList()
    }
    
    /**
     * Obter séries por categoria
     */
    fun getSeriesByCategory(categoryId: String, filterAdult: Boolean = true): List<Series> {
        // Filtering by category happens after the full list is built, so the cache parse and the
        // adult filter both run on every call.
        val allSeries = getAllSeries(filterAdult)
        return allSeries.filter { series ->
            itemBelongsToCategory(series, categoryId)
        }
    }
    
    /**
     * Matching is a lowercase substring test, so "Adultos 18+" is flagged through both "adult" and
     * "18+".
     */
    private fun isAdultCategory(categoryName: String): Boolean {
        val lowerName = categoryName.lowercase()
        val adultKeywords = listOf("xxx", "adult", "adulto", "+18", "18+", "porn", "sex")
        return adultKeywords.any { lowerName.contains(it) }
    }
    
    private fun isAdultSeries(series: Series): Boolean {
        val lowerName = series.name.lowercase()
        val adultKeywords = listOf("xxx", "adult", "adulto", "+18", "18+", "porn", "sex")
        return adultKeywords.any { lowerName.contains(it) }
    }
    
    /**
     * A series matches if the id equals its main categoryId or appears in its optional categoryIds
     * list; a null list counts as no match.
     */
    private fun itemBelongsToCategory(series: Series, categoryId: String): Boolean {
        return series.categoryId == categoryId || 
               series.categoryIds?.contains(categoryId) == true
    }
    
    private fun parseSeries(obj: JsonObject): Series? {
        return try {
            // Id and name are both required: if neither of the two keys yields a value, the elvis
            // return exits with null and the caller skips this element.
            val seriesId = obj.str("series_id") ?: obj.str("stream_id") ?: return null
            val name = obj.str("name") ?: obj.str("series_name") ?: return null
            val cover = obj.str("cover") ?: obj.str("stream_icon")
            val categoryId = obj.str("category_id") ?: ""
            val categoryIds = mutableListOf<String>()
            obj.get("category_ids")?.let { catIds ->
                if (catIds.isJsonArray) {
                    // asString throws for an element that is not a primitive; the catch below
                    // handles it and drops the whole series, not just that id.
                    catIds.asJsonArray.forEach { categoryIds.add(it.asString) }
                }
            }
            
            // Campos do info (podem estar aninhados)
            val info = obj.get("info")?.takeIf { it.isJsonObject }?.asJsonObject
            // Description fields are read only from the nested info object, so they all stay null
            // when info is absent or is not an object.
            val plot = info?.str("plot") ?: info?.str("description")
            val cast = info?.str("cast")
            val director = info?.str("director")
            val genre = info?.str("genre")
            val releaseDate = info?.str("releaseDate") ?: info?.str("release_date")
            val rating = info?.str("rating")
            val rating5based = info?.str("rating_5based")
            val youtubeTrailer = info?.str("youtube_trailer")
            val episodeRunTime = info?.str("episode_run_time")
            val lastModified = obj.str("last_modified")
            
            // BackdropPath está dentro do info
            val backdropPath = mutableListOf<String>()
            info?.get("backdrop_path")?.let { backdrop ->
                if (backdrop.isJsonArray) {
                    backdrop.asJsonArray.forEach { backdropPath.add(it.asString) }
                }
            }
            
            // Empty category_ids and backdrop_path lists are passed as null, so callers see null
            // rather than an empty list.
            Series(
                seriesId = seriesId,
                name = name,
                cover = cover,
                plot = plot,
                cast = cast,
                director = director,
                genre = genre,
                releaseDate = releaseDate,
                rating = rating,
                rating5based = rating5based,
                backdropPath = backdropPath.takeIf { it.isNotEmpty() },
                youtubeTrailer = youtubeTrailer,
                episodeRunTime = episodeRunTime,
                categoryId = categoryId,
                categoryIds = categoryIds.takeIf { it.isNotEmpty() },
                lastModified = lastModified
            )
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parsear série individual", e)
            null
        }
    }
}
