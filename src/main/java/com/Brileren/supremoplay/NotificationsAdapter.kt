package com.Brileren.supremoplay

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lista de notificações do diálogo da Home. Notificações com id maior que lastReadId
 * são marcadas como não lidas; o clique devolve o item para onClick.
 */
class NotificationsAdapter(
    private val items: List<NotificationItem>,
    private val lastReadId: Int,
    private val onClick: (NotificationItem) -> Unit
) : RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val item = items[position]

        holder.title.text = item.title
        holder.message.text = item.message
        holder.date.text = item.createdAt

        // Bolinha de não lida: só para ids acima do último lido
        holder.icon.visibility = if (item.id > lastReadId) View.VISIBLE else View.INVISIBLE
        holder.icon.setTextColor(ColorManager.primary)

        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = items.size

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: TextView = view.findViewById(R.id.notificationIcon)
        val title: TextView = view.findViewById(R.id.notificationTitle)
        val message: TextView = view.findViewById(R.id.notificationMessage)
        val date: TextView = view.findViewById(R.id.notificationDate)

        init {
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            // Foco: moldura na cor de foco; sem foco: sem fundo
            view.setOnFocusChangeListener { v, hasFocus ->
                v.background = if (hasFocus) GradientDrawable().apply {
                    cornerRadius = 8 * v.resources.displayMetrics.density
                    setColor(0x33212121)
                    setStroke((2 * v.resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                } else null
            }
        }
    }
}
