/*
 * Runs the download on the IO dispatcher, then back on the caller's dispatcher either installs the
 * file or reports failure. The dialog is dismissed on every path except a cancel noticed after the
 * download ends.
 */
package com.Brileren.supremoplay

import android.app.AlertDialog
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun HomeActivity.downloadUpdateJob(
    isCancelled: Ref.BooleanRef,
    statusView: TextView?,
    dialog: AlertDialog,
    progressBar: ProgressBar?
) {
    try {
        val apkFile = withContext(Dispatchers.IO) {
            downloadApkFile(isCancelled, progressBar, statusView)
        }

        // Verificar novamente se cancelado após download
        if (isCancelled.element) return

        // A null result and a file that no longer exists both count as a failed download.
        if (apkFile != null && apkFile.exists()) {
            statusView?.text = "\u2705 Download completo! Instalando..."

            // Instalar APK
            installApk(apkFile)

            // Fechar dialog
            dialog.dismiss()
        } else {
            statusView?.text = "\u274c Erro no download"
            Toast.makeText(this@downloadUpdateJob, "Erro ao baixar atualiza\u00e7\u00e3o", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
    } catch (e: Exception) {
        Log.e("HomeActivity", "downloadUpdate: Erro", e)
        // A cancel arrives here as the InterruptedIOException thrown from the progress callback,
        // so only other errors are shown to the user.
        if (!isCancelled.element) {
            statusView?.text = "\u274c Erro: ${e.message}"
            Toast.makeText(this@downloadUpdateJob, "Erro ao baixar atualiza\u00e7\u00e3o: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        dialog.dismiss()
    }
}
