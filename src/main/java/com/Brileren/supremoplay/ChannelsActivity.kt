/*
 * Runs the live-TV screen: category and channel lists are shown from the first cache found, then
 * handed to loadDataAndApply, while a per-stream guide map shared through the companion is filled
 * from stored prefs, an XMLTV download and short-EPG requests. Choosing a category filters
 * allStreams into filteredChannels, which feeds both the channel list and the guide grid and
 * starts short-EPG requests for channels with no current programme. Playing a channel builds a TS
 * URL from the saved account and feeds one ExoPlayer, which onStop releases and onStart rebuilds.
 * Every guide arrival goes through epgLoaded, which refreshes the info panel only while it is
 * visible.
 */
package com.Brileren.supremoplay

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * TV ao vivo: categorias, canais da categoria escolhida, agora/a seguir do guia (XMLTV e EPG curto)
 * e o canal escolhido tocando no painel do player. Voltar pergunta antes de sair.
 *
 * Extras (da busca): "open_channel_id" (streamId) e "open_channel_category" abrem direto um canal.
 */
class ChannelsActivity : AppCompatActivity() {

    /** What saveLiveCacheToStorage writes to live_cache.json and the fallback load reads back. */
    data class LiveCachePayload(
        val categories: List<LiveCategory> = emptyList(),
        val streams: List<LiveStream> = emptyList(),
        val savedAt: Long = 0L
    )

    /** One guide row: a channel and its programmes, earliest first. */
    data class TimelineRow(val stream: LiveStream, val programs: List<EpgProgram>)

    /**
     * Values here outlive any one instance of the screen and last for the whole process.
     */
    companion object {
        private const val TAG = "ChannelsActivity"
        private const val LIVE_CACHE_FILE = "live_cache.json"
        private const val EPG_PREFS = "epg_cache"
        /** Short-EPG requests made when a category opens, five at a time. */
        private const val BATCH_EPG_LIMIT = 20
        /**
         * With 20 ids this gives four chunks of five; each chunk is awaited before the next one
         * starts.
         */
        private const val BATCH_EPG_PARALLEL = 5
        /** The guide shows three hours from the last half hour. */
        private const val GUIDE_WINDOW_MS = 3L * 60L * 60L * 1000L
        /**
         * The window start is rounded down to this step, so 14:47 gives a window from 14:30 to
         * 17:30.
         */
        private const val HALF_HOUR_MS = 30L * 60L * 1000L
        /**
         * Each showChannelInfo call restarts this delay, so the panel hides 5 seconds after the
         * last update.
         */
        private const val OSD_HIDE_MS = 5000L
        private const val NOW_LINE_INTERVAL_MS = 60L * 1000L

        // Listas da última carga pela rede, mantidas enquanto o processo vive.
        var memoryLiveCategories: List<LiveCategory>? = null
        /**
         * readCachedLiveData uses these lists only when both are non-null and non-empty.
         */
        var memoryLiveStreams: List<LiveStream>? = null

        /** Guide per streamId, shared with the preload, which fills it from IO threads. */
        val epgCache: MutableMap<String, List<EpgProgram>> = ConcurrentHashMap()
        /**
         * Time in milliseconds at which each stream's programmes were stored; entries read back
         * from prefs keep their saved "ts" instead, or 0 when it is absent.
         */
        val epgTimestamps: MutableMap<String, Long> = ConcurrentHashMap()

        /**
         * One Gson instance is used both to read and to write the live cache.
         */
        val liveGson: Gson by lazy { Gson() }

        /** Empty lists are skipped, so a channel keeps the programmes it already has. */
        fun populateEpgCache(epgData: Map<String, List<EpgProgram>>) {
            // Every stream in one call gets the same timestamp.
            val now = System.currentTimeMillis()
            epgData.forEach { (streamId, programs) ->
                if (programs.isEmpty()) return@forEach
                // The stored list replaces the previous one entirely; nothing is merged.
                epgCache[streamId] = programs
                epgTimestamps[streamId] = now
            }
        }
    }

    /**
     * Set first thing in onCreate; playChannel and the EPG requests read server, user and password
     * from it on every call.
     */
    lateinit var authRepository: AuthRepository
    lateinit var progressBar: ProgressBar

    /** The instance view of the shared guide maps (EpgXmltvService.saveToCache writes into them). */
    val epgCache: MutableMap<String, List<EpgProgram>> get() = Companion.epgCache
    /**
     * The same map as the companion's epgTimestamps.
     */
    val epgCacheTs: MutableMap<String, Long> get() = epgTimestamps

    private lateinit var categoriesRecyclerView: RecyclerView
    private lateinit var channelsRecyclerView: RecyclerView
    private lateinit var epgTimelineRecyclerView: RecyclerView
    private lateinit var epgTimeHeader: TextView
    private lateinit var timelineIndicator: View
    private lateinit var channelsEmptyTextView: TextView
    private lateinit var playerSurface: SurfaceView
    private lateinit var infoOsdContainer: View
    private lateinit var infoOsdChannelName: TextView
    private lateinit var infoOsdProgram: TextView
    private lateinit var infoOsdSchedule: TextView
    private lateinit var infoOsdProgress: ProgressBar
    private lateinit var infoOsdDescription: TextView
    private lateinit var infoOsdNextProgram: TextView

    /**
     * This list instance is handed to CategoryAdapter, so it is cleared and refilled in place and
     * never reassigned; filteredChannels follows the same rule with ChannelsAdapter.
     */
    private val categories = mutableListOf<LiveCategory>()
    /**
     * Every channel across all categories; selectCategory filters it by categoryId.
     */
    private var allStreams: List<LiveStream> = emptyList()
    private val filteredChannels = mutableListOf<LiveStream>()
    /**
     * Index into categories; CategoryAdapter reads it while binding to highlight the chosen row.
     */
    private var selectedCategoryIndex = 0

    /**
     * Null while the screen is stopped and before the first channel plays.
     */
    private var player: ExoPlayer? = null
    /**
     * Kept across onStop so onStart can resume it; ChannelsAdapter compares its streamId to colour
     * the playing row.
     */
    private var currentStream: LiveStream? = null
    // The channel whose now/next the info panel shows: the focused one, else the playing one.
    private var infoStream: LiveStream? = null
    // Streams whose short EPG was already asked for in this screen.
    private val epgRequested = mutableSetOf<String>()

    /**
     * Cleared only once the channel is found, so every applyLiveData call retries until the lists
     * contain it.
     */
    private var pendingOpenChannelId: String? = null
    private var pendingOpenCategoryId: String? = null

    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    /**
     * INVISIBLE keeps the panel's space in the layout, and epgLoaded stops redrawing it once it is
     * hidden.
     */
    private val hideChannelInfoOsdRunnable = Runnable { infoOsdContainer.visibility = View.INVISIBLE }
    /**
     * A single instance, so removeCallbacks can drop any pending tick before a new one is posted.
     */
    private val updateNowLineRunnable: Runnable = Runnable { updateNowLine() }

    private val categoryAdapter by lazy { CategoryAdapter(categories) { index -> onCategoryChipSelected(index) } }
    /**
     * Shares the filteredChannels instance, so changes to that list only need a notify call.
     */
    val channelsAdapter by lazy { ChannelsAdapter(filteredChannels) { stream -> playChannel(stream) } }
    val timelineGridAdapter by lazy { TimelineGridAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channels)
        authRepository = AuthRepository(this)

        progressBar = findViewById(R.id.channelsProgressBar)
        categoriesRecyclerView = findViewById(R.id.categoriesRecyclerView)
        channelsRecyclerView = findViewById(R.id.channelsRecyclerView)
        epgTimelineRecyclerView = findViewById(R.id.epgTimelineRecyclerView)
        epgTimeHeader = findViewById(R.id.epgTimeHeader)
        timelineIndicator = findViewById(R.id.timelineIndicator)
        channelsEmptyTextView = findViewById(R.id.channelsEmptyTextView)
        playerSurface = findViewById(R.id.playerView)
        infoOsdContainer = findViewById(R.id.infoOsdContainer)
        infoOsdChannelName = findViewById(R.id.infoOsdChannelName)
        infoOsdProgram = findViewById(R.id.infoOsdProgram)
        infoOsdSchedule = findViewById(R.id.infoOsdSchedule)
        infoOsdProgress = findViewById(R.id.infoOsdProgress)
        infoOsdDescription = findViewById(R.id.infoOsdDescription)
        infoOsdNextProgram = findViewById(R.id.infoOsdNextProgram)

        categoriesRecyclerView.layoutManager = LinearLayoutManager(this)
        categoriesRecyclerView.adapter = categoryAdapter
        channelsRecyclerView.layoutManager = LinearLayoutManager(this)
        channelsRecyclerView.adapter = channelsAdapter
        epgTimelineRecyclerView.layoutManager = LinearLayoutManager(this)
        epgTimelineRecyclerView.adapter = timelineGridAdapter

        // Read before any data loads, so the first applyLiveData can already open the requested
        // channel.
        pendingOpenChannelId = intent.getStringExtra("open_channel_id")
        pendingOpenCategoryId = intent.getStringExtra("open_channel_category")

        // Back never finishes the screen directly; it always goes through the exit dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showExitDialog()
            }
        })

        val server = authRepository.getServer()
        val user = authRepository.getUsername()
        val pass = authRepository.getPassword()
        // The stream URL and every API call need all three values, so without any one of them the
        // screen closes.
        if (server.isNullOrEmpty() || user.isNullOrEmpty() || pass.isNullOrEmpty()) {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Credenciais de login não encontradas", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        lifecycleScope.launch {
            val cached = withContext(Dispatchers.IO) { readCachedLiveData() }
            // With a cache, the lists appear before any network call and the guide loads in its
            // own child coroutine alongside loadDataAndApply; without one, loadGuide waits for
            // loadDataAndApply to return, because it reads allStreams and stops early while that
            // is empty.
            if (cached != null) {
                // Mostra o que já está em cache e atualiza pela rede em silêncio.
                progressBar.visibility = View.GONE
                applyLiveData(cached.categories, cached.streams, false)
                launch { loadGuide(server, user, pass) }
                loadDataAndApply(true, server, user, pass)
            } else {
                loadDataAndApply(false, server, user, pass)
                loadGuide(server, user, pass)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The player is released in onStop; coming back resumes the channel that was playing.
        val stream = currentStream
        if (player == null && stream != null) playChannel(stream)
        // Starts the once-a-minute now-line ticks; onStop removes them.
        timelineIndicator.post(updateNowLineRunnable)
    }

    override fun onStop() {
        super.onStop()
        // Pending ticks and the hide timer are dropped, so neither runs while the screen is
        // stopped.
        timelineIndicator.removeCallbacks(updateNowLineRunnable)
        infoOsdContainer.removeCallbacks(hideChannelInfoOsdRunnable)
        player?.release()
        // A null player makes the next playChannel build a fresh one.
        player = null
    }

    // ============================= DADOS =============================

    /**
     * Blocking; run on IO. Order: this process's last load, then the preload's DataCache (memory,
     * else its disk copy), then live_cache.json. Null when none holds both lists.
     */
    private fun readCachedLiveData(): LiveCachePayload? {
        // Copied to locals so the null and empty checks hold for the values that are used.
        val memCategories = memoryLiveCategories
        val memStreams = memoryLiveStreams
        if (!memCategories.isNullOrEmpty() && !memStreams.isNullOrEmpty()) {
            return LiveCachePayload(memCategories, memStreams)
        }
        try {
            // The disk copy is loaded only when either JSON string is still missing.
            if (DataCache.liveStreamsJson == null || DataCache.liveCategoriesJson == null) DataCache.loadLiveFromDisk(this)
            val categoriesJson = DataCache.liveCategoriesJson
            val streamsJson = DataCache.liveStreamsJson
            if (categoriesJson != null && streamsJson != null) {
                // A malformed string throws here and falls through to the file step by way of the
                // catch.
                val categories: List<LiveCategory>? = liveGson.fromJson(categoriesJson, LiveCategoryListTypeToken().type)
                val streams: List<LiveStream>? = liveGson.fromJson(streamsJson, LiveStreamListTypeToken().type)
                if (!categories.isNullOrEmpty() && !streams.isNullOrEmpty()) return LiveCachePayload(categories, streams)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Cache Live do DataCache ilegível", e)
        }
        return try {
            val file = File(filesDir, LIVE_CACHE_FILE)
            // No file means no cache at all; the caller then waits for the network.
            if (!file.exists()) return null
            val payload: LiveCachePayload? = liveGson.fromJson(file.readText(), LiveCachePayloadTypeToken().type)
            // A saved payload with either list empty counts as no cache.
            payload?.takeIf { it.categories.isNotEmpty() && it.streams.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "Erro ao ler $LIVE_CACHE_FILE", e)
            null
        }
    }

    /** Writes both lists to live_cache.json off the main thread. */
    fun saveLiveCacheToStorage(categories: List<LiveCategory>, streams: List<LiveStream>) {
        // savedAt records when the payload was written, but readCachedLiveData never checks it.
        val payload = LiveCachePayload(categories, streams, System.currentTimeMillis())
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                File(filesDir, LIVE_CACHE_FILE).writeText(liveGson.toJson(payload))
            } catch (e: Exception) {
                Log.w(TAG, "Erro ao salvar $LIVE_CACHE_FILE", e)
            }
        }
    }

    /** Shows the lists. A refresh keeps the selected category and the player. */
    fun applyLiveData(categories: List<LiveCategory>, streams: List<LiveStream>, refreshOnly: Boolean) {
        // The id is taken before the list is cleared, because the same index may point at a
        // different category in the new list.
        val selectedId = this.categories.getOrNull(selectedCategoryIndex)?.categoryId
        this.categories.clear()
        this.categories.addAll(categories)
        allStreams = streams
        categoryAdapter.notifyDataSetChanged()
        // The empty message reflects all streams, not the selected category.
        channelsEmptyTextView.visibility = if (allStreams.isEmpty()) View.VISIBLE else View.GONE
        Log.d(TAG, "applyLiveData: ${categories.size} categorias, ${allStreams.size} canais (refresh=$refreshOnly)")

        // A pending search request takes over both category choice and playback and skips the
        // default selection.
        if (openRequestedChannel()) return
        // On a refresh the old category is found by id, so a category that moved from index 3 to 5
        // stays selected; an id that disappeared gives -1, clamped to 0.
        val index = if (refreshOnly) this.categories.indexOfFirst { it.categoryId == selectedId }.coerceAtLeast(0) else 0
        selectCategory(index, focusChannels = false)
        // Posted so the view holder exists after layout; only a first load moves focus to the
        // category list.
        if (!refreshOnly) categoriesRecyclerView.post { categoriesRecyclerView.findViewHolderForAdapterPosition(index)?.itemView?.requestFocus() }
    }

    /** Opens the channel asked for by the search, once, as soon as the lists hold it. */
    private fun openRequestedChannel(): Boolean {
        val channelId = pendingOpenChannelId ?: return false
        // When the channel is not in the lists yet, the request stays pending for a later
        // applyLiveData.
        val stream = allStreams.firstOrNull { it.streamId?.toString() == channelId } ?: return false
        pendingOpenChannelId = null
        val categoryId = pendingOpenCategoryId ?: stream.categoryId
        // The category from the extra is used when it exists in the list, then the stream's own
        // category, then index 0.
        val index = categories.indexOfFirst { it.categoryId == categoryId }.takeIf { it >= 0 }
            ?: categories.indexOfFirst { it.categoryId == stream.categoryId }.coerceAtLeast(0)
        selectCategory(index, focusChannels = false)
        // Found only when the chosen category actually holds this stream; otherwise nothing
        // scrolls, but the channel still plays.
        val position = filteredChannels.indexOf(stream)
        if (position >= 0) {
            channelsRecyclerView.scrollToPosition(position)
            channelsRecyclerView.post { channelsRecyclerView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
        }
        playChannel(stream)
        return true
    }

    private fun onCategoryChipSelected(index: Int) {
        selectCategory(index, focusChannels = true)
    }

    private fun selectCategory(index: Int, focusChannels: Boolean) {
        // Kept so the old chip can be redrawn without its highlight.
        val previous = selectedCategoryIndex
        filteredChannels.clear()
        if (categories.isNotEmpty()) {
            // Clamped, so index 7 with 5 categories selects index 4; with no categories the index
            // stays as it was and the lists end up empty.
            selectedCategoryIndex = index.coerceIn(0, categories.size - 1)
            categoryAdapter.notifyItemChanged(previous)
            categoryAdapter.notifyItemChanged(selectedCategoryIndex)
            val categoryId = categories[selectedCategoryIndex].categoryId
            filteredChannels.addAll(allStreams.filter { it.categoryId == categoryId })
        }
        channelsAdapter.notifyDataSetChanged()
        // The guide grid is rebuilt from the same filtered channels, one row per channel.
        timelineGridAdapter.submitRows(buildTimelineRows())
        // A silent refresh of the same category keeps the list where the user left it.
        if (selectedCategoryIndex != previous || focusChannels) channelsRecyclerView.scrollToPosition(0)
        if (focusChannels) {
            channelsRecyclerView.post { channelsRecyclerView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
        }
        // Short EPG is requested only for channels in this category without a current programme
        // that were not asked for before.
        fetchBatchEpg(filteredChannels.toList())
    }

    // ============================= PLAYER =============================

    fun playChannel(stream: LiveStream) {
        val server = authRepository.getServer()
        val user = authRepository.getUsername()
        val pass = authRepository.getPassword()
        // Missing credentials or a stream without an id leave the current playback unchanged.
        if (server.isNullOrEmpty() || user.isNullOrEmpty() || pass.isNullOrEmpty() || stream.streamId == null) return
        // For stream id 15 this gives "<server>/live/<user>/<pass>/15.ts".
        val url = "$server/live/$user/$pass/${stream.streamId}.ts"
        currentStream = stream
        infoStream = stream

        // An existing player is reused; only the first play after creation or after onStop builds
        // one, so the surface and the error listener are attached once per player.
        val exoPlayer = player ?: ExoPlayer.Builder(this, LiveTvRenderersFactory(this)).build().also { p ->
            p.setVideoSurfaceView(playerSurface)
            p.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    Log.e(TAG, "Erro ao reproduzir canal: ${error.message}")
                    Toast.makeText(this@ChannelsActivity, "Erro ao reproduzir o canal", Toast.LENGTH_SHORT).show()
                }
            })
            player = p
        }
        // The new item replaces whatever was playing before.
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
        Log.d(TAG, "Tocando canal: ${stream.name} (${stream.streamId})")

        // A full rebind moves the playing highlight from the old row to the new one.
        channelsAdapter.notifyDataSetChanged()
        showChannelInfo(stream)
        requestProgramsIfMissing(stream)
    }

    // ============================= GUIA (EPG) =============================

    private fun programsFor(stream: LiveStream): List<EpgProgram> {
        // A stream without an id never has guide data.
        val id = stream.streamId?.toString() ?: return emptyList()
        return epgCache[id] ?: emptyList()
    }

    /**
     * The interval is half-open, so at exactly 21:00 a 20:00–21:00 programme no longer matches and
     * a 21:00–22:00 one does.
     */
    private fun currentProgram(programs: List<EpgProgram>, now: Long): EpgProgram? =
        programs.firstOrNull { now >= it.startMillis && now < it.endMillis }

    private fun hasCurrentEpg(streamId: String): Boolean {
        val now = System.currentTimeMillis()
        // Any programme that has not ended counts, including one that starts later.
        return epgCache[streamId]?.any { it.endMillis > now } == true
    }

    fun buildTimelineRows(): List<TimelineRow> = filteredChannels.map { TimelineRow(it, programsFor(it)) }

    /** Moves the now line across the guide once a minute; past the window's first half hour the window moves on. */
    private fun updateNowLine() {
        val now = System.currentTimeMillis()
        // With a window starting at 14:30, the rebuild happens at 15:00, and submitRows moves the
        // start to 15:00.
        if (now - timelineGridAdapter.windowStart >= HALF_HOUR_MS) timelineGridAdapter.submitRows(buildTimelineRows())
        // The first visible row's programme container supplies the horizontal geometry for the
        // line.
        val row = epgTimelineRecyclerView.getChildAt(0)?.findViewById<View>(R.id.epgRowContainer)
        if (row == null || row.width == 0) {
            timelineIndicator.visibility = View.INVISIBLE
        } else {
            // With the row at left 200, width 900 and now 45 minutes into the 180-minute window,
            // the line sits at 200 + 900 × 45 / 180 = 425.
            timelineIndicator.translationX = row.left + row.width * (now - timelineGridAdapter.windowStart).toFloat() / GUIDE_WINDOW_MS
            timelineIndicator.visibility = View.VISIBLE
        }
        // Removing before posting leaves exactly one pending tick, even when onStart or submitRows
        // already posted one.
        timelineIndicator.removeCallbacks(updateNowLineRunnable)
        timelineIndicator.postDelayed(updateNowLineRunnable, NOW_LINE_INTERVAL_MS)
    }

    /**
     * Guide from the prefs the last download left, then a new XMLTV download when its 12 h are
     * up. A download that parsed no programme is not saved, so the next visit tries again.
     */
    private suspend fun loadGuide(server: String, user: String, pass: String) {
        // The stored guide is applied first, so something shows before any download.
        val fromPrefs = withContext(Dispatchers.IO) { loadEpgFromPrefs() }
        if (fromPrefs > 0) epgLoaded(fromPrefs)

        val streams = allStreams
        // No download happens while allStreams is still empty.
        if (streams.isEmpty() || !EpgXmltvService.needsRefresh(this)) return
        val loaded = withContext(Dispatchers.IO) {
            val epgData = downloadEpgData(server, user, pass, streams)
            // Nothing is saved when there is no data or every channel came back empty.
            if (epgData == null || epgData.values.all { it.isEmpty() }) {
                0
            } else {
                saveEpgCache(epgData)
                epgData.values.count { it.isNotEmpty() }
            }
        }
        // The count passed on is the number of channels that got programmes.
        if (loaded > 0) epgLoaded(loaded)
    }

    /**
     * Blocking; run on IO. Reads the "epg_<streamId>" entries EpgXmltvService.saveToCache wrote
     * ({"p":[{t,d,s,e,r}],"ts"}) for streams not in memory yet; programmes already over are left
     * out. Returns how many channels were added.
     */
    private fun loadEpgFromPrefs(): Int {
        val prefs = getSharedPreferences(EPG_PREFS, MODE_PRIVATE)
        val now = System.currentTimeMillis()
        var count = 0
        for ((key, value) in prefs.all) {
            if (!key.startsWith("epg_") || value !is String) continue
            val streamId = key.removePrefix("epg_")
            // Channels already in memory are never overwritten from prefs.
            if (epgCache.containsKey(streamId)) continue
            try {
                val obj = JSONObject(value)
                val arr = obj.getJSONArray("p")
                val programs = (0 until arr.length()).map { i ->
                    val p = arr.getJSONObject(i)
                    // optString gives "" for a missing field, which takeIf turns into null.
                    EpgProgram(
                        title = p.getString("t"),
                        description = p.optString("d").takeIf { it.isNotEmpty() },
                        startMillis = p.getLong("s"),
                        endMillis = p.getLong("e"),
                        rating = p.optString("r").takeIf { it.isNotEmpty() }
                    )
                }.filter { it.endMillis > now }
                // A channel whose programmes have all ended is neither stored nor counted.
                if (programs.isNotEmpty()) {
                    epgCache[streamId] = programs
                    epgCacheTs[streamId] = obj.optLong("ts")
                    count++
                }
            } catch (e: Exception) {
                // A malformed entry is skipped on its own; the remaining keys are still read.
                Log.w(TAG, "EPG em cache ilegível para $streamId", e)
            }
        }
        return count
    }

    /** Short EPG for the channel being looked at, when the guide has nothing current for it. */
    private fun requestProgramsIfMissing(stream: LiveStream) {
        val streamId = stream.streamId?.toString() ?: return
        // add returns false for a stream already asked for, so each stream is requested at most
        // once per screen, even when the request failed; checking hasCurrentEpg first avoids
        // marking streams that already have guide data.
        if (hasCurrentEpg(streamId) || !epgRequested.add(streamId)) return
        val server = authRepository.getServer() ?: return
        val user = authRepository.getUsername() ?: return
        val pass = authRepository.getPassword() ?: return
        lifecycleScope.launch {
            // Only a non-empty result is stored and reported.
            if (storeShortEpg(streamId, fetchRequestedPrograms(server, user, pass, streamId))) epgLoaded(1)
        }
    }

    /** Short EPG for the first channels of a category that the guide does not cover. */
    private fun fetchBatchEpg(channels: List<LiveStream>) {
        val server = authRepository.getServer() ?: return
        val user = authRepository.getUsername() ?: return
        val pass = authRepository.getPassword() ?: return
        // Filtering happens before the limit, so up to 20 uncovered channels are taken, in list
        // order.
        val ids = channels.mapNotNull { it.streamId?.toString() }
            .filter { !hasCurrentEpg(it) && it !in epgRequested }
            .take(BATCH_EPG_LIMIT)
        if (ids.isEmpty()) return
        // Ids are marked before any request, so selecting the category again while requests are
        // running does not repeat them.
        epgRequested.addAll(ids)
        lifecycleScope.launch {
            for (chunk in ids.chunked(BATCH_EPG_PARALLEL)) {
                // The requests inside a chunk run concurrently, and the chunk finishes only when
                // all of them have returned.
                val results = chunk.map { id -> async { id to fetchBatchPrograms(server, user, pass, id) } }.awaitAll()
                val loaded = results.count { (id, programs) -> storeShortEpg(id, programs) }
                // The guide updates after each chunk, so it fills in stages rather than once at
                // the end.
                if (loaded > 0) epgLoaded(loaded)
            }
        }
    }

    private fun storeShortEpg(streamId: String, programs: List<EpgProgram>): Boolean {
        // An empty result leaves any existing entry untouched.
        if (programs.isEmpty()) return false
        // Stored sorted with EpgProgramStartComparator; showChannelInfo and the grid scan the list
        // from the front.
        epgCache[streamId] = programs.sortedWith(EpgProgramStartComparator())
        epgCacheTs[streamId] = System.currentTimeMillis()
        return true
    }

    /**
     * get_short_epg for one stream: titles and descriptions come in Base64, times as Unix seconds.
     * Any failure gives an empty list.
     */
    suspend fun fetchShortEpg(server: String, user: String, pass: String, streamId: String): List<EpgProgram> {
        val url = "$server/player_api.php?username=$user&password=$pass&action=get_short_epg&stream_id=$streamId"
        return try {
            // getApi throws when no server is saved; the catch turns that into an empty list.
            val response = authRepository.getApi().getShortEpg(url)
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isJsonObject) return emptyList()
            val listings = body.asJsonObject.get("epg_listings")
            if (listings == null || !listings.isJsonArray) return emptyList()
            listings.asJsonArray.mapNotNull { element ->
                val o = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                val start = o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
                val stop = o.str("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
                val title = decodeBase64(o.str("title"))?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // Seconds become milliseconds, so a start of 3600 is stored as 3600000.
                EpgProgram(title, decodeBase64(o.str("description")), start * 1000L, stop * 1000L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "EPG curto falhou para $streamId: ${e.message}")
            emptyList()
        }
    }

    private fun decodeBase64(value: String?): String? {
        if (value.isNullOrEmpty()) return null
        return try {
            String(Base64.decode(value, Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (e: IllegalArgumentException) {
            // Text that is not valid Base64 is returned as it arrived, without trimming.
            value
        }
    }

    private fun epgLoaded(loaded: Int) {
        onBatchEpgLoaded(loaded)
        // Only while the info panel is up, so a late guide does not bring it back after it hid.
        if (infoOsdContainer.visibility == View.VISIBLE) infoStream?.let { showChannelInfo(it) }
    }

    private fun formatTime(millis: Long): String = timeFormat.format(Date(millis))

    private fun showChannelInfo(stream: LiveStream) {
        val programs = programsFor(stream)
        val now = System.currentTimeMillis()
        val current = currentProgram(programs, now)
        // The next programme is the first that starts at or after the current one ends, or after
        // now when nothing is on; after a 20:00–21:00 programme, that is the first one starting at
        // 21:00 or later.
        val next = programs.firstOrNull { it.startMillis >= (current?.endMillis ?: now) }

        infoOsdChannelName.text = stream.name ?: ""
        if (current != null) {
            infoOsdProgram.text = "${getString(R.string.osd_now_label)}: ${current.title}"
            infoOsdSchedule.text = "${formatTime(current.startMillis)} - ${formatTime(current.endMillis)}"
            // Elapsed share in percent: a 20:00–21:00 programme at 20:15 gives 15 × 100 / 60 = 25.
            infoOsdProgress.progress = ((now - current.startMillis) * 100 / (current.endMillis - current.startMillis)).toInt()
            infoOsdProgress.visibility = View.VISIBLE
            infoOsdDescription.text = current.description?.takeIf { it.isNotBlank() } ?: getString(R.string.osd_no_description)
        } else {
            infoOsdProgram.text = getString(R.string.osd_no_program)
            infoOsdSchedule.text = ""
            infoOsdProgress.visibility = View.GONE
            infoOsdDescription.text = ""
        }
        infoOsdNextProgram.text = if (next != null) {
            getString(R.string.osd_next_label_format, "${formatTime(next.startMillis)} ${next.title}")
        } else {
            getString(R.string.osd_next_unknown)
        }
        infoOsdContainer.visibility = View.VISIBLE
        // The hide timer restarts, so the panel stays up for 5 seconds after the latest update.
        infoOsdContainer.removeCallbacks(hideChannelInfoOsdRunnable)
        infoOsdContainer.postDelayed(hideChannelInfoOsdRunnable, OSD_HIDE_MS)
    }

    private fun onChannelFocused(stream: LiveStream) {
        // Focus changes which channel the panel describes, but playback stays on the current
        // channel.
        infoStream = stream
        showChannelInfo(stream)
        requestProgramsIfMissing(stream)
    }

    // ============================= SAIR =============================

    private fun showExitDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_exit_confirmation, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // Transparent, so only the inflated layout's own background shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val confirmButton = dialogView.findViewById<Button>(R.id.dialogConfirmButton)
        val cancelButton = dialogView.findViewById<Button>(R.id.dialogCancelButton)
        confirmButton.setOnClickListener { onExitConfirmClick(dialog) }
        cancelButton.setOnClickListener { handleExitConfirmation(dialog) }

        dialog.show()
        // Cancel gets the first focus, so pressing select right away keeps the screen open.
        cancelButton.requestFocus()
    }

    private fun onExitConfirmClick(dialog: AlertDialog) {
        dialog.dismiss()
        finish()
    }

    private fun handleExitConfirmation(dialog: AlertDialog) {
        dialog.dismiss()
    }

    private fun focusBackground(hasFocus: Boolean): GradientDrawable = GradientDrawable().apply {
        // Sizes are given in dp, so at density 3 the 6 dp radius becomes 18 px.
        cornerRadius = 6 * resources.displayMetrics.density
        if (hasFocus) {
            // A translucent white fill with alpha 0x33 marks the focused row.
            setColor(0x33FFFFFF)
            setStroke((2 * resources.displayMetrics.density).toInt(), ColorManager.getFocusBorder())
        } else {
            setColor(Color.TRANSPARENT)
        }
    }

    // ============================= ADAPTERS =============================

    inner class CategoryAdapter(
        private val items: List<LiveCategory>,
        private val onSelected: (Int) -> Unit
    ) : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

        inner class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.categoryNameTextView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
            CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel_category, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
            // The highlight is read from selectedCategoryIndex, which is why selectCategory
            // notifies both the old and the new position.
            val selected = position == selectedCategoryIndex
            holder.name.text = items[position].categoryName ?: ""
            holder.name.setTextColor(if (selected) ColorManager.getPrimary() else Color.WHITE)
            holder.name.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            // Recycled views keep their old background, so it is set again from the current focus
            // state.
            holder.itemView.background = focusBackground(holder.itemView.hasFocus())
            holder.itemView.setOnClickListener {
                // The position is read at click time, because rows may have shifted since they
                // were bound.
                val index = holder.bindingAdapterPosition
                if (index != RecyclerView.NO_POSITION) onSelected(index)
            }
            holder.itemView.setOnFocusChangeListener { v, hasFocus -> v.background = focusBackground(hasFocus) }
        }
    }

    inner class ChannelsAdapter(
        private val items: List<LiveStream>,
        private val onClick: (LiveStream) -> Unit
    ) : RecyclerView.Adapter<ChannelsAdapter.ChannelViewHolder>() {

        inner class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val logo: ImageView = view.findViewById(R.id.channelLogoImageView)
            val name: TextView = view.findViewById(R.id.channelNameTextView)
            val program: TextView = view.findViewById(R.id.channelProgramTextView)
            val progress: ProgressBar = view.findViewById(R.id.channelProgressBar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder =
            ChannelViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_channel_row, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            val stream = items[position]
            // A stream without an id never counts as playing.
            val playing = stream.streamId != null && stream.streamId == currentStream?.streamId
            holder.name.text = stream.name ?: ""
            holder.name.setTextColor(if (playing) ColorManager.getPrimary() else Color.WHITE)
            // When the icon fails to load, the generic live-TV drawable shows instead.
            holder.logo.load(stream.streamIcon) {
                error(R.drawable.ic_live_tv)
            }

            val now = System.currentTimeMillis()
            val current = currentProgram(programsFor(stream), now)
            if (current != null) {
                holder.program.text = current.title
                holder.progress.progress = ((now - current.startMillis) * 100 / (current.endMillis - current.startMillis)).toInt()
                holder.progress.visibility = View.VISIBLE
            } else {
                holder.program.text = getString(R.string.osd_no_program)
                holder.progress.visibility = View.INVISIBLE
            }

            holder.itemView.background = focusBackground(holder.itemView.hasFocus())
            holder.itemView.setOnClickListener { onClick(stream) }
            // Focusing a row also updates the info panel and can trigger a short-EPG request.
            holder.itemView.setOnFocusChangeListener { v, hasFocus ->
                v.background = focusBackground(hasFocus)
                if (hasFocus) onChannelFocused(stream)
            }
        }
    }

    /** The guide grid: one row per channel, programmes sized by their share of the window. */
    inner class TimelineGridAdapter : RecyclerView.Adapter<TimelineGridAdapter.RowViewHolder>() {

        private var rows: List<TimelineRow> = emptyList()
        /**
         * Set only by submitRows; updateNowLine reads it to place the line and to decide when to
         * rebuild.
         */
        var windowStart = 0L
            private set

        inner class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val channelName: TextView = view.findViewById(R.id.channelNameTextView)
            val container: LinearLayout = view.findViewById(R.id.epgRowContainer)
        }

        fun submitRows(newRows: List<TimelineRow>) {
            val now = System.currentTimeMillis()
            // Rounds down to the half hour, so 14:47:10 becomes 14:30:00.
            windowStart = now - now % HALF_HOUR_MS
            rows = newRows
            notifyDataSetChanged()
            val windowEnd = windowStart + GUIDE_WINDOW_MS
            // Counts every programme that overlaps the window in any row; this number goes into
            // the header.
            val shown = rows.sumOf { row -> row.programs.count { it.endMillis > windowStart && it.startMillis < windowEnd } }
            epgTimeHeader.text = getString(R.string.timeline_label_programming) + "  " +
                getString(R.string.timeline_window_format, formatTime(windowStart), formatTime(windowEnd)) + "  ·  " +
                getString(R.string.timeline_footer_format, shown.toString())
            timelineIndicator.removeCallbacks(updateNowLineRunnable)
            timelineIndicator.post(updateNowLineRunnable)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder =
            RowViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_epg_row, parent, false))

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            val row = rows[position]
            holder.channelName.text = row.stream.name ?: ""
            holder.container.removeAllViews()
            val windowEnd = windowStart + GUIDE_WINDOW_MS
            // cursor marks how much of the window this row has filled so far.
            var cursor = windowStart
            for (program in row.programs) {
                // Start is clipped to the cursor, so overlapping programmes never fill the same
                // time twice, and end is clipped to the window.
                val start = maxOf(program.startMillis, cursor)
                val end = minOf(program.endMillis, windowEnd)
                // Programmes that lie wholly before the cursor or after the window are skipped.
                if (end <= start) continue
                // For a 14:30–17:30 window, 14:00–15:00 fills 30 minutes, 15:30–16:30 follows a
                // 30-minute gap and fills 60, and 60 minutes of tail space complete the 180.
                if (start > cursor) addWeighted(holder.container, Space(holder.itemView.context), start - cursor)
                addWeighted(holder.container, programView(holder.container, program.title,
                    "${formatTime(program.startMillis)} - ${formatTime(program.endMillis)}"), end - start)
                cursor = end
            }
            // A row with no programme in the window gets one full-width placeholder.
            if (cursor == windowStart) {
                addWeighted(holder.container, programView(holder.container, getString(R.string.osd_no_program), ""), GUIDE_WINDOW_MS)
            } else if (cursor < windowEnd) {
                addWeighted(holder.container, Space(holder.itemView.context), windowEnd - cursor)
            }
        }

        private fun programView(parent: ViewGroup, title: String, time: String): View {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_epg_program, parent, false)
            view.findViewById<TextView>(R.id.programTitleTextView).text = title
            view.findViewById<TextView>(R.id.programTimeTextView).text = time
            return view
        }

        private fun addWeighted(container: LinearLayout, view: View, durationMs: Long) {
            // Zero width with a weight makes each view's width proportional to its duration within
            // the row.
            container.addView(view, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, durationMs.toFloat()))
        }
    }
}
