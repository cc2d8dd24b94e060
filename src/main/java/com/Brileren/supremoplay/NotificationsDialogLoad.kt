/*
 * Fetches the user's notifications, caches them and shows them in the dialog. It then stores the
 * highest id as last_read_id in private preferences, and hides the badge only when that id moves
 * forward. On failure the dialog shows an error message, unless notifications are still cached.
 */
package com.Brileren.supremoplay

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal suspend fun HomeActivity.loadNotificationsForDialog(
    username: String,
    messageView: TextView,
    recyclerView: RecyclerView,
    titleView: TextView,
    dialog: AlertDialog
) {
    try {
        val result = NotificationService.fetchNotifications(username, 0)
        
        // Cache notifications
        cachedNotifications = result.notifications
        
        displayNotificationsList(titleView, messageView, recyclerView, dialog, result.notifications)

        // Marcar como lidas (atualizar last_read_id)
        if (result.notifications.isNotEmpty()) {
            // For example, ids 3, 7 and 5 give a maxId of 7. With a stored value of 4 it is saved,
            // and with a stored value of 7 nothing changes.
            val maxId = result.notifications.maxOf { it.id }
            val prefs = getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
            val currentLastRead = prefs.getInt("last_read_id", 0)
            
            if (maxId > currentLastRead) {
                prefs.edit().putInt("last_read_id", maxId).apply()
                
                // Ocultar badge (null-safe)
                findViewById<TextView>(R.id.notificationBadge)?.visibility = View.GONE
            }
        }

    } catch (e: Exception) {
        Log.e("HomeActivity", "showNotificationsDialog: Erro", e)
        
        // When the fetch fails, the cache from an earlier load stays on screen instead of the
        // error.
        if (cachedNotifications.isEmpty()) {
            messageView.text = "\u274c Erro ao carregar notifica\u00e7\u00f5es"
            messageView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }
    }
}
