/*
 * Binds a fixed list of search results to RecyclerView rows that show a title, a type badge, a
 * type icon and an image loaded from a URL. Focus is tracked by the adapter rather than by Android
 * view focus. setFocusedIndex stores the focused position and rebinds the affected rows.
 * onBindViewHolder compares each row with that position and passes the result to the holder, which
 * styles the card and sets the title's selected state. A click on a row goes through the holder to
 * onResultClick, with the result at that holder's current position.
 */
package com.Brileren.supremoplay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.google.android.material.card.MaterialCardView

/**
 * Positions index straight into results both when binding and on click, and the list is never
 * copied or changed here.
 */
class SearchAdapter(
    private val results: List<SearchResult>,
    private val onResultClick: (SearchResult) -> Unit
) : RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {

    /**
     * NO_POSITION means nothing is focused, since it lies outside every valid position.
     */
    private var focusedPosition = RecyclerView.NO_POSITION

    override fun getItemCount(): Int = results.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params are resolved.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_search_result, parent, false)
        return SearchViewHolder(view)
    }

    /**
     * Rebinds only the old and new rows. An out-of-range index is stored but redraws nothing, so
     * passing NO_POSITION clears the focus.
     */
    fun setFocusedIndex(index: Int) {
        val previous = focusedPosition
        focusedPosition = index
        // Rebinding the old row is what removes its highlight. For example, moving focus from 2 to
        // 5 rebinds row 2, which now fails position == focusedPosition and is drawn plain, and row
        // 5, which is drawn focused.
        if (previous in 0 until itemCount) notifyItemChanged(previous)
        if (index in 0 until itemCount) notifyItemChanged(index)
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        val result = results[position]
        // Computed once here, this value drives both the title selection and the card style below.
        val isFocused = position == focusedPosition
        holder.title.text = result.name
        holder.title.isSelected = isFocused

        // Every branch sets the badge text, the badge colour and the icon, so a recycled row keeps
        // none of another type's values.
        when (result.type) {
            SearchResultType.MOVIE -> {
                holder.badge.text = "FILME"
                holder.badge.setTextColor(ColorManager.primary)
                holder.typeIcon.setImageResource(R.drawable.ic_movie)
            }
            SearchResultType.SERIES -> {
                holder.badge.text = "SÉRIE"
                holder.badge.setTextColor(ColorManager.primary)
                holder.typeIcon.setImageResource(R.drawable.ic_video_library)
            }
            SearchResultType.CHANNEL -> {
                holder.badge.text = "CANAL"
                holder.badge.setTextColor(ColorManager.primary)
                holder.typeIcon.setImageResource(R.drawable.ic_live_tv)
            }
        }

        // A null or blank URL shows the placeholder directly and starts no request. The fallback
        // only runs in that case, because enqueue always returns a value. A recycled row's earlier
        // request is cancelled first, so it cannot land on this result.
        holder.image.dispose()
        result.icon?.takeIf { it.isNotBlank() }?.let { imageUrl ->
            val imageLoader = Coil.imageLoader(holder.image.context)
            val request = ImageRequest.Builder(holder.image.context)
                .data(imageUrl)
                .target(holder.image)
                .crossfade(true)
                .placeholder(android.R.color.darker_gray)
                .error(R.drawable.bg_adult_movie_placeholder)
                .build()
            imageLoader.enqueue(request)
        } ?: holder.image.setImageResource(R.drawable.bg_adult_movie_placeholder)

        holder.updateFocusState(isFocused)
        // Rows never take Android focus themselves, so the highlight comes only from
        // focusedPosition.
        holder.itemView.isFocusable = false
        holder.itemView.isFocusableInTouchMode = false
    }

    inner class SearchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: MaterialCardView = view.findViewById(R.id.searchCard)
        val image: ImageView = view.findViewById(R.id.searchImage)
        val title: TextView = view.findViewById(R.id.searchTitle)
        val badge: TextView = view.findViewById(R.id.searchTypeBadge)
        val typeIcon: ImageView = view.findViewById(R.id.searchTypeIcon)

        init {
            view.setOnClickListener {
                // bindingAdapterPosition is NO_POSITION (-1) while the holder is unbound or being
                // removed; getOrNull then yields null and the click does nothing.
                results.getOrNull(bindingAdapterPosition)?.let(onResultClick)
            }
        }

        fun updateFocusState(isFocused: Boolean) {
            if (isFocused) {
                // The title is cleared first and set again in a later message. The post re-checks
                // the position, so a row that was recycled or lost focus before the message runs
                // stays unselected.
                title.isSelected = false
                title.post { title.isSelected = bindingAdapterPosition == focusedPosition }
            } else {
                title.isSelected = false
            }

            if (isFocused) {
                // The focused look has a stroke of 9 instead of 2, is scaled 8% larger and has
                // elevation 16 instead of 4. The radius is 12 in both states.
                card.strokeColor = ColorManager.focusBorder
                card.strokeWidth = 9
                card.radius = 12f
                card.scaleX = 1.08f
                card.scaleY = 1.08f
                card.elevation = 16f
            } else {
                card.strokeColor = ColorManager.fallbackBorder
                card.strokeWidth = 2
                card.radius = 12f
                card.scaleX = 1.0f
                card.scaleY = 1.0f
                card.elevation = 4f
            }
        }
    }
}
