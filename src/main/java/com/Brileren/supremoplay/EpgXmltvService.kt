package com.Brileren.supremoplay

import android.content.Context
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Serviço de EPG via arquivo XMLTV completo do servidor.
 * 
 * Faz o parsing em streaming para manter consumo de RAM sob controle:
 * - descarta <programme> de canais fora do mapa de interesse
 * - descarta <programme> que terminaram há mais de 2 horas
 * - armazena APENAS campos mínimos (title, description, start, stop)
 */
object EpgXmltvService {

    private const val TAG = "EpgXmltvService"
    private const val META_PREFS = "epg_xmltv_meta"
    private const val LAST_DOWNLOAD_KEY = "last_download_ts"
    /**
     * The cache counts as stale once more than 12 h (43,200,000 ms) have passed since the last
     * saved download.
     */
    private const val CACHE_TTL_MS = 12L * 60L * 60L * 1000L // 12 horas

    // HTTP client com timeouts ajustados para download longo
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.MINUTES)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // Reusa formatos XMLTV entre chamadas, todos em UTC.
    private val xmltvDateFormats = arrayOf(
        SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US),
        SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    ).onEach { it.timeZone = TimeZone.getTimeZone("UTC") }

    // ============================= API PRINCIPAL =============================

    /**
     * Baixa o arquivo XMLTV completo, faz parsing com XmlPullParser e retorna
     * um mapa de streamId -> lista de programas ordenada por tempo.
     * 
     * @param channels lista de LiveStream com epgChannelId e streamId populados
     * @return mapa streamId.toString() -> List<EpgProgram> ordenada por startTime, 
     *         ou null se nenhum canal tiver epgChannelId ou o download falhar
     */
    fun downloadAndParse(
        server: String,
        username: String,
        password: String,
        channels: List<LiveStream>
    ): Map<String, List<EpgProgram>>? {
        // Monta mapa epgChannelId -> streamIds (HD and SD variants may share one guide id)
        val channelIdToStreamIds = channels
            .filter { !it.epgChannelId?.trim().isNullOrEmpty() && !it.streamId?.toString().isNullOrEmpty() }
            .groupBy({ it.epgChannelId!!.trim() }, { it.streamId.toString() })

        // No request is made when no channel has both an epgChannelId and a streamId, and callers
        // get null just as for a failed download.
        if (channelIdToStreamIds.isEmpty()) {
            Log.w(TAG, "Nenhum canal com epgChannelId encontrado")
            return null
        }

        Log.d(TAG, "Mapeamento: ${channelIdToStreamIds.size} canais com epgChannelId")

        // URL do XMLTV
        val xmltvUrl = "$server/xmltv.php?username=$username&password=$password"

        Log.d(TAG, "Baixando XMLTV...")
        val tStart = System.currentTimeMillis()

        // Any exception from building the request, the network or reading the body becomes null.
        // Parse errors are caught inside parseXmltvStream, so a truncated document still returns
        // the programmes read so far.
        return try {
            // OkHttp asks for gzip itself and unzips the body; a hand-set header would turn that off.
            val request = Request.Builder()
                .url(xmltvUrl)
                .build()

            // execute() blocks until headers arrive, so this call must run off the main thread.
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.w(TAG, "XMLTV download falhou: HTTP ${response.code}")
                response.close()
                return null
            }

            val body = response.body
            if (body == null) {
                Log.w(TAG, "XMLTV: body vazio")
                response.close()
                return null
            }

            // Stream + Parse em uma passada só. Sem String intermediária.
            val result = parseXmltvStream(body.byteStream(), channelIdToStreamIds)

            // The body stream has already been read to the end and closed by the parser, and this
            // releases the connection.
            response.close()
            val tEnd = System.currentTimeMillis()
            // result.size counts every mapped stream, including those with empty lists, because
            // the parser pre-fills them.
            val totalProgs = result.values.sumOf { it.size }
            Log.d(TAG, "XMLTV parseado: ${result.size} canais, $totalProgs programas em ${(tEnd - tStart) / 1000}s")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao baixar/parsear XMLTV", e)
            null
        }
    }

    /**
     * Verifica se precisa baixar novo XMLTV (TTL expirado).
     */
    fun needsRefresh(context: Context): Boolean {
        val prefs = context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)
        val lastTs = prefs.getLong(LAST_DOWNLOAD_KEY, 0L)
        // With no stored timestamp, lastTs is 0, so the first call always returns true.
        return System.currentTimeMillis() - lastTs > CACHE_TTL_MS
    }

    /**
     * Salva o mapa de EPG parseado no cache do app (epgCache + epg_cache prefs).
     * Também atualiza o TTL.
     */
    fun saveToCache(
        context: Context,
        epgData: Map<String, List<EpgProgram>>,
        epgCache: MutableMap<String, List<EpgProgram>>,
        epgCacheTs: MutableMap<String, Long>
    ) {
        val prefs = context.getSharedPreferences("epg_cache", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        
        var savedCount = 0
        val editPrefs = prefs.edit()

        // Empty lists are skipped, so streams that got no programmes in this download keep their
        // previous memory and prefs entries.
        epgData.forEach { (streamId, programs) ->
            if (programs.isEmpty()) return@forEach
            epgCache[streamId] = programs
            epgCacheTs[streamId] = now

            // Persistir em SharedPreferences com formato compatível
            try {
                val arr = JSONArray()
                programs.forEach { p ->
                    arr.put(JSONObject().apply {
                        put("t", p.title)
                        put("d", p.description ?: "")
                        put("s", p.startMillis)
                        put("e", p.endMillis)
                        put("r", p.rating ?: "")
                    })
                }
                val obj = JSONObject()
                obj.put("p", arr)
                obj.put("ts", now)
                // Each stream is stored under "epg_<streamId>" as {"p":[{t,d,s,e,r}],"ts":now}.
                // Null description and rating are written as "".
                editPrefs.putString("epg_$streamId", obj.toString())
                savedCount++
            } catch (e: Exception) {
                Log.w(TAG, "Erro ao salvar EPG cache para $streamId", e)
            }
        }
        // All channels go into one editor and are committed together, and apply() writes to disk
        // asynchronously.
        editPrefs.apply()

        // Salvar timestamp do último download
        val metaPrefs = context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)
        // The TTL timestamp is updated even if some channels failed to serialise, so needsRefresh
        // stays false for the next 12 h.
        metaPrefs.edit().putLong(LAST_DOWNLOAD_KEY, now).apply()

        Log.d(TAG, "Cache salvo: $savedCount canais com EPG do XMLTV")
    }

    // ============================= PARSING XML =============================

    /**
     * Faz o streaming+parsing do XMLTV em uma única passada.
     * 
     * Filtros:
     * - Ignora <programme> sem canal de interesse
     * - Ignora <programme> sem título, com horários inválidos ou que terminou há mais de 2 horas
     */
    private fun parseXmltvStream(
        inputStream: InputStream,
        channelIdToStreamIds: Map<String, List<String>>
    ): Map<String, List<EpgProgram>> {
        val programmesByStream = mutableMapOf<String, MutableList<EpgProgram>>()
        // Every mapped stream id gets a key in the result, even when the file holds no programmes
        // for it.
        val allowedStreamIds = channelIdToStreamIds.values.flatten().toSet()

        // Pré-inicializar listas vazias para todos os canais de interesse
        allowedStreamIds.forEach { programmesByStream[it] = mutableListOf() }

        // Limite de data: descarta programas que terminaram antes de 2h atrás
        val cutoffPastMs = System.currentTimeMillis() - 2L * 60L * 60L * 1000L

        try {
            val factory = XmlPullParserFactory.newInstance()
            // Tag names are compared as raw strings, so a prefixed tag such as "x:title" would not
            // match.
            factory.isNamespaceAware = false
            val parser = factory.newPullParser()
            // A null encoding lets the parser detect the charset from the XML declaration or byte
            // order mark.
            parser.setInput(inputStream, null)

            var eventType = parser.eventType
            var currentProgramTitle: String? = null
            var currentProgramDesc: String? = null
            var currentProgramStart: Long = 0
            var currentProgramEnd: Long = 0
            var currentStreamIds: List<String>? = null
            var processingProgramme = false
            var capturingTitle = false
            var capturingDesc = false
            var programCount = 0

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        when (parser.name) {
                            "programme" -> {
                                val chanId = parser.getAttributeValue(null, "channel")
                                // A programme on an unmapped channel clears processingProgramme,
                                // so its title and desc tags are ignored.
                                val streamIds = if (chanId != null) channelIdToStreamIds[chanId] else null
                                if (streamIds != null) {
                                    currentStreamIds = streamIds
                                    currentProgramStart = parseXmltvTimestamp(parser.getAttributeValue(null, "start"))
                                    currentProgramEnd = parseXmltvTimestamp(parser.getAttributeValue(null, "stop"))
                                    currentProgramTitle = null
                                    currentProgramDesc = null
                                    processingProgramme = true
                                } else {
                                    processingProgramme = false
                                }
                            }
                            "title" -> if (processingProgramme) capturingTitle = true
                            "desc" -> if (processingProgramme) capturingDesc = true
                        }
                    }
                    XmlPullParser.TEXT -> {
                        if (capturingTitle) {
                            // Only the first TEXT event after an opening tag is captured. When a
                            // programme has several titles, the last one read wins.
                            currentProgramTitle = parser.text?.trim()
                            capturingTitle = false
                        }
                        if (capturingDesc) {
                            currentProgramDesc = parser.text?.trim()
                            capturingDesc = false
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        when (parser.name) {
                            "programme" -> {
                                // An unparseable start or stop yields 0, which fails these checks,
                                // so the programme is dropped.
                                if (processingProgramme && currentStreamIds != null 
                                    && currentProgramStart > 0 && currentProgramEnd > currentProgramStart 
                                    && currentProgramEnd > cutoffPastMs) {
                                    // Programmes without a title are dropped even when their times
                                    // are valid.
                                    if (currentProgramTitle != null && currentProgramTitle.isNotEmpty()) {
                                        val program = EpgProgram(
                                            title = currentProgramTitle,
                                            description = currentProgramDesc, // Pode ser null
                                            startMillis = currentProgramStart,
                                            endMillis = currentProgramEnd,
                                            rating = null
                                        )
                                        currentStreamIds.forEach { programmesByStream.getOrPut(it) { mutableListOf() }.add(program) }
                                        programCount++
                                    }
                                }
                                // State is reset on every closing programme, kept or not, so
                                // nothing carries over into the next one.
                                currentProgramTitle = null
                                currentProgramDesc = null
                                currentProgramStart = 0
                                currentProgramEnd = 0
                                currentStreamIds = null
                                processingProgramme = false
                            }
                            "title" -> capturingTitle = false
                            "desc" -> capturingDesc = false
                        }
                    }
                }
                eventType = parser.next()
            }

            Log.d(TAG, "Parser concluído: $programCount programas processados")
        } catch (e: Exception) {
            Log.e(TAG, "Erro durante parsing XMLTV", e)
        } finally {
            // Garantir fechamento do stream
            try { inputStream.close() } catch (_: Exception) {}
        }

        // Ordenar cada lista por startMillis.
        programmesByStream.forEach { (_, list) ->
            if (list.size > 1) {
                // sortBy is stable, so programmes with equal start times keep their order from the
                // document.
                list.sortBy { it.startMillis }
            }
        }

        return programmesByStream
    }

    /**
     * Converte timestamp XMLTV ("yyyyMMddHHmmss Z" ou "yyyyMMddHHmmss") para epoch millis.
     * Usa formatos predefinidos (não recria SimpleDateFormat a cada chamada).
     */
    private fun parseXmltvTimestamp(value: String?): Long {
        // 0 is the "invalid" value that the caller rejects through its start > 0 check.
        if (value.isNullOrBlank()) return 0L
        val trimmed = value.trim()
        // The offset form (for example "+0200") is tried first. A bare timestamp is read as UTC.
        for (sdf in xmltvDateFormats) {
            try {
                val date = sdf.parse(trimmed)
                if (date != null) return date.time
            } catch (_: Exception) {
                // Tenta próximo formato
            }
        }
        return 0L
    }
}
