/*
 * Downloads the APK from downloadUrl through downloadApkWithProgress, checking the shared cancel
 * flag on every progress callback and posting progress to the UI thread; it returns whatever file
 * that call yields.
 */
package com.Brileren.supremoplay

import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.io.InterruptedIOException
import kotlin.jvm.internal.Ref

internal fun HomeActivity.downloadApkFile(
    isCancelled: Ref.BooleanRef,
    progressBar: ProgressBar?,
    statusView: TextView?
): File? {
    return downloadApkWithProgress(downloadUrl) { progress, downloaded, total ->
        // Cancel stops the download at its next block; downloadUpdateJob then shows nothing.
        if (isCancelled.element) throw InterruptedIOException("Download cancelado")
        runOnUiThread {
            progressBar?.progress = progress
            // Bytes to megabytes, for example 5242880 bytes gives 5.0 MB.
            val mbDownloaded = downloaded / (1024f * 1024f)
            val mbTotal = total / (1024f * 1024f)
            statusView?.text = String.format("%.1f MB / %.1f MB (%d%%)", mbDownloaded, mbTotal, progress)
        }
    }
}
