/*
 * Shows the signed-in user's favorite movies and series as a three-column grid, using cloud sync
 * for the favorites and the in-memory catalog in DataCache for cover images and for the movie
 * object to open. onCreate wires the views and the adapter, and loadFavorites runs on every create
 * and resume: it fetches off the main thread, then rebuilds the shared items list that the inner
 * adapter reads directly. Cards call back into openItem and removeItem on the activity, and
 * removal changes the list only after the cloud call reports success. Movies are matched to the
 * catalog by comparing streamId as text with the favorite id, and series by seriesId.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoritesActivity : AppCompatActivity() {

    private lateinit var authRepository: AuthRepository
    /**
     * Created in onCreate; using it before then throws, as with every lateinit field here.
     */
    internal lateinit var cloudSyncService: CloudSyncServiceNative
    private lateinit var favRecyclerView: RecyclerView
    private lateinit var favProgressBar: ProgressBar
    private lateinit var favEmptyTextView: TextView
    private lateinit var favCountText: TextView

    /**
     * The adapter is given this same list object, so the grid shows it only after each change here
     * is followed by a notify call.
     */
    private val items = mutableListOf<FavoriteDisplayItem>()
    /**
     * Lazy because the inner adapter needs a live activity instance; it is first built when
     * onCreate assigns it to the RecyclerView.
     */
    private val adapter by lazy { FavoritesGridAdapter(items) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorites)

        authRepository = AuthRepository(this)
        cloudSyncService = CloudSyncServiceNative(this)

        favRecyclerView = findViewById(R.id.favRecyclerView)
        favProgressBar = findViewById(R.id.favProgressBar)
        favEmptyTextView = findViewById(R.id.favEmptyTextView)
        favCountText = findViewById(R.id.favCountText)

        favRecyclerView.layoutManager = GridLayoutManager(this, 3)
        favRecyclerView.adapter = adapter

        findViewById<ImageButton?>(R.id.favBackButton)?.setOnClickListener { finish() }

        applyDynamicBackground()
        loadFavorites()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate, so the grid is
        // rebuilt each time the screen comes back.
        loadFavorites()
    }

    /**
     * Leaves the layout's own background when no cached URL exists or the URL is empty; a failed
     * load falls back to the fundo drawable, and exceptions thrown here are ignored.
     */
    private fun applyDynamicBackground() {
        try {
            val prefs = getSharedPreferences("app_branding_cache", Context.MODE_PRIVATE)
            val backgroundUrl = prefs.getString("background_url", null)
            val imageView = findViewById<ImageView>(R.id.favBgImageView)
            if (!backgroundUrl.isNullOrEmpty() && imageView != null) {
                imageView.load(backgroundUrl) {
                    crossfade(true)
                    error(R.drawable.fundo)
                }
            }
        } catch (e: Exception) { }
    }

    /**
     * With no username it shows the empty message and hides the grid without touching the progress
     * bar or the count text.
     */
    private fun loadFavorites() {
        val userId = authRepository.getUsername()
        if (userId == null) {
            favEmptyTextView.visibility = View.VISIBLE
            favRecyclerView.visibility = View.GONE
            return
        }

        lifecycleScope.launch {
            favProgressBar.visibility = View.VISIBLE
            favRecyclerView.visibility = View.GONE
            favEmptyTextView.visibility = View.GONE

            // The disk load and the network fetch both run on the IO dispatcher, and the UI
            // updates after it resume on the main thread.
            val result = withContext(Dispatchers.IO) {
                // "chunked" marks a preload that kept the movies on disk only, where the images and the movie to open come from
                if (DataCache.vodMoviesParsed == null && DataCache.vodStreamsJson == "chunked") DataCache.loadVodFromDisk(this@FavoritesActivity)
                cloudSyncService.fetchFavorites(userId)
            }

            favProgressBar.visibility = View.GONE

            // A null result counts as failure: the grid stays hidden from the step above, the old
            // items remain in the list, and favCountText keeps its previous text.
            if (result == null) {
                favEmptyTextView.visibility = View.VISIBLE
                return@launch
            }

            // Cleared only after a successful fetch, so a failed fetch never empties the list.
            items.clear()

            // Timestamps are compared as strings, so the order is chronological only when they
            // share one fixed-width format; an item without createdAt becomes "" and sorts last.
            val allItems = (result.movies + result.series)
                .sortedByDescending { it.createdAt ?: "" }

            for (fav in allItems) {
                if (fav.isSeries) {
                    // If the series catalog is not loaded or has no match, imageUrl stays null and
                    // bind shows the gray placeholder.
                    val series = DataCache.seriesParsed?.find { it.seriesId == fav.id }
                    items.add(FavoriteDisplayItem(
                        id = fav.id,
                        isSeries = true,
                        title = fav.title,
                        imageUrl = series?.cover
                    ))
                } else {
                    // Matching is textual, so streamId 42 matches the id "42" but not "042".
                    val movie = DataCache.vodMoviesParsed?.find { it.streamId.toString() == fav.id }
                    items.add(FavoriteDisplayItem(
                        id = fav.id,
                        isSeries = false,
                        title = fav.title,
                        imageUrl = movie?.icon
                    ))
                }
            }

            // A full refresh is used because the whole list was rebuilt rather than edited.
            adapter.notifyDataSetChanged()

            if (items.isEmpty()) {
                favEmptyTextView.visibility = View.VISIBLE
                favRecyclerView.visibility = View.GONE
                favCountText.text = ""
            } else {
                favEmptyTextView.visibility = View.GONE
                favRecyclerView.visibility = View.VISIBLE
                favCountText.text = "${items.size} itens"
            }
        }
    }

    /**
     * A series opens even when it is missing from the catalog, and the cover extra is added only
     * when it is known. A movie needs a catalog match because MovieDetailActivity.newIntent takes
     * the movie object; otherwise a toast is shown.
     */
    fun openItem(item: FavoriteDisplayItem) {
        if (item.isSeries) {
            val seriesInfo = DataCache.seriesParsed?.find { it.seriesId == item.id }
            val intent = Intent(this, SeriesDetailActivityNew::class.java).apply {
                putExtra("series_id", item.id)
                putExtra("series_name", item.title)
                seriesInfo?.cover?.let { putExtra("series_cover", it) }
            }
            startActivity(intent)
        } else {
            val movie = DataCache.vodMoviesParsed?.find { it.streamId.toString() == item.id }
            if (movie != null) {
                startActivity(MovieDetailActivity.newIntent(this, movie))
            } else {
                Toast.makeText(this, "Conteúdo não encontrado no catálogo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns silently when no user is signed in.
     */
    fun removeItem(item: FavoriteDisplayItem) {
        val userId = authRepository.getUsername() ?: return

        lifecycleScope.launch {
            val success = withContext(Dispatchers.IO) {
                if (item.isSeries) {
                    cloudSyncService.removeSeriesFavorite(userId, item.id)
                } else {
                    cloudSyncService.removeMovieFavorite(userId, item.id)
                }
            }

            if (success) {
                // The item is looked up by equality in the list as it is when the call completes,
                // so a reload in between is taken into account; -1 means it is already gone, and
                // only the count is refreshed.
                val index = items.indexOf(item)
                if (index != -1) {
                    items.removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
                favCountText.text = if (items.isNotEmpty()) "${items.size} itens" else ""
                if (items.isEmpty()) {
                    favRecyclerView.visibility = View.GONE
                    favEmptyTextView.visibility = View.VISIBLE
                }
            } else {
                Toast.makeText(this@FavoritesActivity, "Erro ao remover favorito", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ============================================================
    // ADAPTER
    // ============================================================

    inner class FavoritesGridAdapter(private val items: List<FavoriteDisplayItem>) :
        RecyclerView.Adapter<FavoritesGridAdapter.ViewHolder>() {

        /**
         * The root view of item_favorite_card must be a MaterialCardView, or the cast below throws
         * when a holder is created.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val cardView: MaterialCardView = itemView as MaterialCardView
            private val imageView: ImageView = itemView.findViewById(R.id.favCardImage)
            private val titleText: TextView = itemView.findViewById(R.id.favCardTitle)
            private val typeBadge: TextView = itemView.findViewById(R.id.favCardTypeBadge)
            val removeButton: ImageButton = itemView.findViewById(R.id.favCardRemoveButton)

            private val ctx = itemView.context
            private val density = ctx.resources.displayMetrics.density
            /**
             * 3 dp converted to pixels, for example 6 px at density 2.0.
             */
            private val focusStrokePx = (3f * density).toInt()
            private val removeBgNormal = ColorDrawable(0xDD000000.toInt())

            /**
             * Scales the card to 1.05 and draws the focus stroke when focused. The stroke color is
             * set even when the width is 0.
             */
            fun applyCardFocus(hasFocus: Boolean) {
                val scale = if (hasFocus) 1.05f else 1.0f
                cardView.setStrokeWidth(if (hasFocus) focusStrokePx else 0)
                cardView.setStrokeColor(ColorManager.getFocusBorder())
                itemView.animate().scaleX(scale).scaleY(scale).setDuration(100).start()
            }

            fun bind(item: FavoriteDisplayItem) {
                titleText.text = item.title
                typeBadge.text = if (item.isSeries) "SÉRIE" else "FILME"

                if (!item.imageUrl.isNullOrEmpty()) {
                    imageView.load(item.imageUrl) {
                        crossfade(true)
                        placeholder(android.R.color.darker_gray)
                        error(android.R.color.darker_gray)
                    }
                } else {
                    imageView.setImageResource(android.R.color.darker_gray)
                }

                // D-pad up from the card moves to its remove button, and down from the button
                // returns to the card.
                itemView.nextFocusUpId = removeButton.id
                removeButton.nextFocusDownId = itemView.id

                // Listeners are set again on every bind, so a recycled holder always acts on the
                // item it now shows.
                itemView.setOnClickListener { openItem(item) }
                removeButton.setOnClickListener { removeItem(item) }

                // The card stays highlighted while either the card or its remove button has focus
                itemView.setOnFocusChangeListener { _, hasFocus ->
                    applyCardFocus(hasFocus || removeButton.isFocused)
                }

                // The button background is rebuilt on each focus change: the focus border color
                // when focused, otherwise translucent black, with 4 dp corners.
                removeButton.setOnFocusChangeListener { _, hasFocus ->
                    applyCardFocus(hasFocus || itemView.isFocused)
                    val bg = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = 4f * ctx.resources.displayMetrics.density
                        setColor(if (hasFocus) ColorManager.getFocusBorder() else 0xCC000000.toInt())
                    }
                    removeButton.background = bg
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_favorite_card, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Reads from the same list the activity edits, so positions match only while each
            // change is followed by a notify call.
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size
    }
}
