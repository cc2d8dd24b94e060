package com.Brileren.supremoplay

/**
 * Carrega apenas as categorias de séries e devolve o JSON obtido.
 */
internal class PreloadSeriesCategories(private val activity: PreloadActivity) {
    /**
     * There is no try/catch here, so fetch exceptions reach the caller.
     */
    suspend fun run(): String {
        return activity.fetchSeriesCategories()
    }
}
