/*
 * Shows a fixed list of StoreApp items as cards in a RecyclerView and reports a tapped card
 * through onAppClick. Binding fills in the name and description, loads the icon with Coil or a
 * placeholder, and colors the name from the app's hex value. Each view holder listens for focus
 * changes, records the focused index and restyles its own card, so arrow-key focus drives the
 * highlighted look.
 */
package com.Brileren.supremoplay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.google.android.material.card.MaterialCardView

class StoreAdapter(
    private val apps: List<StoreApp>,
    private val onAppClick: (StoreApp) -> Unit
) : RecyclerView.Adapter<StoreAdapter.AppViewHolder>() {

    /**
     * Index of the card that last gained focus, or NO_POSITION before any has.
     */
    private var focusedPosition = RecyclerView.NO_POSITION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_store_app, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]

        holder.name.text = app.name
        holder.description.text = app.description

        android.util.Log.d("StoreAdapter", "Carregando app[$position]: ${app.name}, imageUrl: ${app.imageUrl}")
        
        // Carregar imagem
        if (app.imageUrl.isNotEmpty()) {
            // Coil shows the placeholder while loading and the same drawable on failure, so a
            // broken URL still leaves an icon in place.
            holder.icon.load(app.imageUrl) {
                placeholder(R.drawable.bg_adult_movie_placeholder)
                error(R.drawable.bg_adult_movie_placeholder)
                crossfade(true)
                listener(
                    onSuccess = { _, _ -> android.util.Log.d("StoreAdapter", "Imagem carregada com sucesso[$position]") },
                    onError = { _, result -> android.util.Log.e("StoreAdapter", "Erro ao carregar imagem[$position]: ${result.throwable.message}") }
                )
            }
        } else {
            android.util.Log.w("StoreAdapter", "imageUrl vazia para app[$position]: ${app.name}")
            // An empty URL skips the request and shows the placeholder directly.
            holder.icon.setImageResource(R.drawable.bg_adult_movie_placeholder)
        }

        // Cor do nome do app
        try {
            // colorHex is stored without the hash, so "00BCD4" becomes "#00BCD4"; an empty or
            // malformed value makes parseColor throw, and the name falls back to ColorManager's
            // primary color.
            val color = android.graphics.Color.parseColor("#${app.colorHex}")
            holder.name.setTextColor(color)
        } catch (e: Exception) {
            holder.name.setTextColor(ColorManager.getPrimary())
        }

        // Foco com setas
        holder.itemView.isFocusable = true
        // Making the row focusable, also in touch mode, lets arrow-key navigation land on it and
        // fire the holder's focus listener.
        holder.itemView.isFocusableInTouchMode = true
    }

    override fun getItemCount(): Int = apps.size

    fun setFocusedIndex(index: Int) {
        focusedPosition = index
        // notifyDataSetChanged rebinds every visible row even though only the stored index
        // changed.
        notifyDataSetChanged()
    }

    inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val container: MaterialCardView = view.findViewById(R.id.appContainer)
        val icon: ImageView = view.findViewById(R.id.appIcon)
        val name: TextView = view.findViewById(R.id.appName)
        val description: TextView = view.findViewById(R.id.appDescription)
        val downloadButton: View = view.findViewById(R.id.downloadButton)

        init {
            view.setOnClickListener {
                // No position while a data refresh waits for layout: the click is dropped.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) onAppClick(apps[position])
            }

            view.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // adapterPosition can be NO_POSITION while an update is pending, and in that
                    // case that value is stored.
                    focusedPosition = adapterPosition
                    updateFocusState(true)
                } else {
                    updateFocusState(false)
                }
            }
        }

        /**
         * A focused card gets a 9 px border in the focus color, a 5% scale-up and a visible
         * download button; an unfocused card goes back to a transparent 3 px border, normal scale
         * and a hidden button.
         */
        private fun updateFocusState(focused: Boolean) {
            if (focused) {
                container.strokeColor = ColorManager.getFocusBorder()
                container.strokeWidth = 9
                container.radius = 16f
                container.scaleX = 1.05f
                container.scaleY = 1.05f
                downloadButton.visibility = View.VISIBLE
            } else {
                container.strokeColor = android.graphics.Color.TRANSPARENT
                container.strokeWidth = 3
                container.radius = 16f
                container.scaleX = 1f
                container.scaleY = 1f
                downloadButton.visibility = View.GONE
            }
        }
    }
}
