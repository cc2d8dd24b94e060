/*
 * Adapts a three-argument progress callback to the download-progress helper of the home or store
 * screen. It carries the cancel flag, activity, progress bar and status text that those helpers
 * need, and passes the values through unchanged.
 */
package com.Brileren.supremoplay

import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.Serializable

// Download progress callback: kind 0 reports to HomeActivity, any other kind to StoreActivity
class DownloadProgressHandler(
    @JvmField val cancelled: kotlin.jvm.internal.Ref.BooleanRef,
    @JvmField val activity: AppCompatActivity,
    @JvmField val progressBar: ProgressBar,
    @JvmField val statusText: TextView,
    @JvmField val kind: Int
) : Function3<Serializable, Number, Number, Unit> {
    /**
     * The activity must match kind, and the arguments must arrive as Int, Long and Long, because
     * these casts throw ClassCastException otherwise.
     */
    override fun invoke(progress: Serializable, downloaded: Number, total: Number): Unit {
        return when (kind) {
            0 -> `HomeActivity$downloadUpdate$2$apkFile$1`.onProgress(
                cancelled,
                activity as HomeActivity,
                progressBar,
                statusText,
                progress as Int,
                downloaded as Long,
                total as Long
            )
            else -> `StoreActivity$downloadApp$2$apkFile$1`.onProgress(
                cancelled,
                activity as StoreActivity,
                progressBar,
                statusText,
                progress as Int,
                downloaded as Long,
                total as Long
            )
        }
    }
}
