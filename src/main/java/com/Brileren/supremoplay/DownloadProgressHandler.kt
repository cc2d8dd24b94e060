package com.Brileren.supremoplay

import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.Serializable

import m1.k_2

// Download progress callback: kind 0 reports to HomeActivity, any other kind to StoreActivity
class DownloadProgressHandler(
    @JvmField val ref: kotlin.jvm.internal.l_2,
    @JvmField val activity: AppCompatActivity,
    @JvmField val progressBar: ProgressBar,
    @JvmField val statusText: TextView,
    @JvmField val kind: Int
) : z1.q_2 {
    /**
     * The casts require the first argument to be Int and both numbers to be Long, and other boxed
     * types throw ClassCastException. The activity must be a HomeActivity when kind is 0 and a
     * StoreActivity otherwise.
     */
    override fun a(serializable: Serializable, number: Number, number1: Number): k_2 {
        return when (kind) {
            0 -> `HomeActivity$downloadUpdate$2$apkFile$1`.onProgress(
                ref,
                activity as HomeActivity,
                progressBar,
                statusText,
                serializable as Int,
                number as Long,
                number1 as Long
            )
            else -> `StoreActivity$downloadApp$2$apkFile$1`.onProgress(
                ref,
                activity as StoreActivity,
                progressBar,
                statusText,
                serializable as Int,
                number as Long,
                number1 as Long
            )
        }
    }
}
