/*
 * Builds a settings screen whose buttons are restyled at runtime with ColorManager colors, and
 * which offers logout, cache clearing, an about box and an in-app update flow. For updates,
 * checkForUpdates fetches a JSON descriptor on the IO dispatcher and compares its version with the
 * installed versionName through isNewerVersion. When the server version is newer, it stores the
 * version and URL in fields and reveals the update card. downloadAndInstallUpdate then reads the
 * stored URL and streams the APK into the cache directory while posting progress to the main
 * thread through handler. It finally hands the file to the package installer through a
 * FileProvider URI, and the isDownloading flag keeps a second download from starting while one
 * runs.
 */
package com.Brileren.supremoplay

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, and logout depends on it, so touching it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var authRepository: AuthRepository

    /**
     * These update views are nullable and every use goes through ?., so a layout without one of
     * these ids skips that view silently instead of crashing.
     */
    private var updateCard: MaterialCardView? = null
    private var updateVersion: TextView? = null
    private var downloadProgress: ProgressBar? = null
    private var downloadStatus: TextView? = null
    private var buttonUpdate: Button? = null
    private var buttonCheckUpdate: Button? = null

    /**
     * Set only when a check finds a newer version; while apkDownloadUrl is null, the update button
     * returns without doing anything.
     */
    private var latestVersionName: String? = null
    private var apkDownloadUrl: String? = null
    /**
     * Read by the click listener and cleared in the coroutine's finally block, both on the main
     * thread, because lifecycleScope launches on the main dispatcher.
     */
    private var isDownloading = false
    /**
     * Bound to the main looper so the download loop, which runs on an IO thread, can hand progress
     * updates to the views.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        private const val TAG = "SettingsActivity"

        // The response is expected to be a JSON object with string fields "version" and
        // "download_url", which fetchUpdateInfo reads.
        private const val UPDATE_CHECK_URL = "https://seu-servidor.com/api/app-version.json"
        private const val APK_DOWNLOAD_BASE_URL = "https://seu-servidor.com/apk/"
    }

    /**
     * The layout must be set before any findViewById call, and initViews must run before
     * setupButtons and applySettingsColors, because both read the view fields it fills.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        authRepository = AuthRepository(this)
        initViews(); setupButtons()
        displayUserInfo()
        applySettingsColors()
    }

    private fun initViews() {
        updateCard = findViewById(R.id.updateCard)
        updateVersion = findViewById(R.id.updateVersion)
        downloadProgress = findViewById(R.id.downloadProgress)
        downloadStatus = findViewById(R.id.downloadStatus)
        buttonUpdate = findViewById(R.id.buttonUpdate)
        buttonCheckUpdate = findViewById(R.id.buttonCheckUpdate)
    }

    private fun setupButtons() {
        findViewById<Button>(R.id.buttonLogout)?.setOnClickListener { showLogoutDialog() }
        findViewById<Button>(R.id.buttonClearCache)?.setOnClickListener { clearCache() }
        findViewById<Button>(R.id.buttonAbout)?.setOnClickListener { showAboutDialog() }
        buttonCheckUpdate?.setOnClickListener { checkForUpdates() }
        buttonUpdate?.setOnClickListener { if (!isDownloading) downloadAndInstallUpdate() }
    }

    /**
     * The check button stays disabled while the request runs, and the finally block restores its
     * label and state on every outcome, including exceptions and cancellation.
     */
    private fun checkForUpdates() {
        buttonCheckUpdate?.isEnabled = false
        buttonCheckUpdate?.text = "🔄 Verificando..."
        lifecycleScope.launch {
            try {
                val updateInfo = withContext(Dispatchers.IO) { fetchUpdateInfo() }
                // A null result covers network failure, non-2xx status and malformed JSON, because
                // fetchUpdateInfo catches its own exceptions; those cases show this generic toast,
                // not the catch branch.
                if (updateInfo != null) {
                    // If versionName is null, the "0.0.0" fallback makes any server version with a
                    // positive part count as newer.
                    val currentVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.0"
                    val (version, url) = updateInfo
                    if (isNewerVersion(currentVersion, version)) {
                        latestVersionName = version; apkDownloadUrl = url; showUpdateAvailable(version)
                    } else { Toast.makeText(this@SettingsActivity, "✅ App está atualizado!", Toast.LENGTH_SHORT).show(); updateCard?.visibility = View.GONE }
                } else { Toast.makeText(this@SettingsActivity, "❌ Erro ao verificar atualizações", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) { Log.e(TAG, "Erro ao verificar atualizações", e); Toast.makeText(this@SettingsActivity, "❌ Erro: ${e.message}", Toast.LENGTH_SHORT).show() }
            finally { buttonCheckUpdate?.isEnabled = true; buttonCheckUpdate?.text = "🔍 Verificar Atualização" }
        }
    }

    /**
     * Blocking network call that must run off the main thread, where Android would throw
     * NetworkOnMainThreadException; the caller wraps it in Dispatchers.IO. A body with
     * "version":"1.2.0" yields the pair ("1.2.0", the download_url string), and a missing key
     * makes getString throw JSONException, which is caught and turned into null.
     */
    fun fetchUpdateInfo(): Pair<String, String>? {
        return try {
            val okHttpClient = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
            val response = okHttpClient.newCall(Request.Builder().url(UPDATE_CHECK_URL).get().build()).execute()
            if (response.isSuccessful) {
                // The elvis return exits the whole function with null when the body is absent.
                val jsonObject = JSONObject(response.body?.string() ?: return null)
                jsonObject.getString("version") to jsonObject.getString("download_url")
            } else null
        } catch (e: Exception) { Log.e(TAG, "fetchUpdateInfo error", e); null }
    }

    /**
     * Hides the progress views and re-enables the button so the card always starts clean, even
     * after an earlier download attempt.
     */
    private fun showUpdateAvailable(version: String) {
        updateCard?.visibility = View.VISIBLE; updateVersion?.text = "Nova versão: $version"
        downloadProgress?.visibility = View.GONE; downloadStatus?.visibility = View.GONE
        buttonUpdate?.visibility = View.VISIBLE; buttonUpdate?.text = "📥 Baixar e Instalar"; buttonUpdate?.isEnabled = true
    }

    private fun downloadAndInstallUpdate() {
        // isDownloading is set before the coroutine launches, so a quick second click is already
        // rejected by the guard in setupButtons.
        val downloadUrl = apkDownloadUrl ?: return; isDownloading = true
        buttonUpdate?.isEnabled = false; buttonUpdate?.text = "⏳ Baixando..."
        downloadProgress?.visibility = View.VISIBLE; downloadProgress?.progress = 0
        downloadStatus?.visibility = View.VISIBLE; downloadStatus?.text = "Iniciando download..."
        lifecycleScope.launch {
            try {
                val apkFile = withContext(Dispatchers.IO) { downloadApkWithProgress(downloadUrl) }
                // The exists check guards against a null return from the download and against a
                // file removed before installation.
                if (apkFile != null && apkFile.exists()) { downloadStatus?.text = "✅ Download completo! Instalando..."; installApk(apkFile) }
                else { downloadStatus?.text = "❌ Erro no download"; Toast.makeText(this@SettingsActivity, "Erro ao baixar APK", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) { Log.e(TAG, "Erro no download", e); downloadStatus?.text = "❌ Erro: ${e.message}"; Toast.makeText(this@SettingsActivity, "Erro: ${e.message}", Toast.LENGTH_SHORT).show() }
            finally { isDownloading = false; buttonUpdate?.isEnabled = true; buttonUpdate?.text = "📥 Baixar e Instalar" }
        }
    }

    /**
     * Blocking and called on Dispatchers.IO; it overwrites cacheDir/update.apk on each run. It
     * returns null on a non-2xx status or a missing body, while read and write IOExceptions
     * propagate to the caller's catch block.
     */
    fun downloadApkWithProgress(url: String): File? {
        val okHttpClient = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(5, TimeUnit.MINUTES).build()
        val response = okHttpClient.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) { Log.e(TAG, "Download failed: ${response.code}"); return null }
        val responseBody = response.body ?: return null
        // contentLength is -1 when the server sends no length, and then the progress block below
        // is skipped and the bar stays at 0.
        val totalBytes = responseBody.contentLength()
        val apkFile = File(cacheDir, "update.apk"); if (apkFile.exists()) apkFile.delete()
        val input = responseBody.byteStream(); val output = FileOutputStream(apkFile)
        try {
            val buffer = ByteArray(8192); var bytesRead: Int; var totalRead = 0L
            while (input.read(buffer).also { bytesRead = it } != -1) {
                output.write(buffer, 0, bytesRead); totalRead += bytesRead
                // Multiplying before dividing keeps Long precision. For example, 5242880 bytes
                // read of 20971520 gives 25, shown as "5.0 MB / 20.0 MB (25%)".
                if (totalBytes > 0) { val progress = (totalRead * 100 / totalBytes).toInt()
                    val mb = totalRead / 1024f / 1024f; val totalMb = totalBytes / 1024f / 1024f
                    // Posts one update per chunk of up to 8192 bytes, so views are touched only on
                    // the main thread.
                    handler.post { downloadProgress?.progress = progress; downloadStatus?.text = String.format("%.1f MB / %.1f MB (%d%%)", mb, totalMb, progress) } }
            }; output.flush()
        } finally { input.close(); output.close() }
        return apkFile
    }

    private fun installApk(apkFile: File) {
        // getUriForFile throws if no provider with this authority covers the cache directory, and
        // the catch below turns that into a toast.
        try { val apkUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", apkFile)
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, which it
            // could not open through a plain file path.
            startActivity(Intent(Intent.ACTION_VIEW).apply { setDataAndType(apkUri, "application/vnd.android.package-archive"); flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION }) }
        catch (e: Exception) { Log.e(TAG, "Erro ao instalar APK", e); Toast.makeText(this, "Erro ao instalar: ${e.message}", Toast.LENGTH_LONG).show() }
    }

    /**
     * Compares dot-separated numbers position by position, treating non-numeric or missing parts
     * as 0. "1.2" against "1.2.1" reaches the third position with 0 against 1 and returns true,
     * "1.10" against "1.9" returns false because 9 is less than 10, and equal versions fall
     * through to false.
     */
    private fun isNewerVersion(current: String, latest: String): Boolean {
        return try { val currentParts = current.split(".").map { it.toIntOrNull() ?: 0 }; val latestParts = latest.split(".").map { it.toIntOrNull() ?: 0 }
            val maxLength = maxOf(currentParts.size, latestParts.size)
            for (i in 0 until maxLength) { val currentPart = currentParts.getOrElse(i) { 0 }; val latestPart = latestParts.getOrElse(i) { 0 }
                if (latestPart > currentPart) return true; if (latestPart < currentPart) return false }; false }
        catch (e: Exception) { Log.e(TAG, "Error comparing versions", e); false }
    }

    /**
     * Hides the username, server and version views outright; nothing is written into them.
     */
    private fun displayUserInfo() {
        findViewById<TextView>(R.id.textUsername)?.visibility = View.GONE
        findViewById<TextView>(R.id.textServer)?.visibility = View.GONE
        findViewById<TextView>(R.id.textVersion)?.visibility = View.GONE
    }

    /**
     * Reuses a shared dialog layout and appends a confirm button built in code. The cast at the
     * addView line throws ClassCastException if the layout root is not a ViewGroup.
     */
    private fun showLogoutDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_golden_notifications, null)
        val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create()
        // Clears the window background so only the inflated layout's own background is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        applyDynamicColorsToDialog(dialogView)
        dialogView.findViewById<TextView>(R.id.dialogTitle).text = "🚪 Sair da Conta"
        dialogView.findViewById<TextView>(R.id.dialogMessage).text = "Deseja realmente sair da sua conta?\n\nVocê precisará fazer login novamente."
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose); btnClose.text = "Cancelar"
        val primary = ColorManager.primary; val border = ColorManager.focusBorder
        val btnLogout = Button(this).apply { text = "Sim, Sair"; setTextColor(primary)
            background = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = 10f * resources.displayMetrics.density; setColor(Color.TRANSPARENT); setStroke((2 * resources.displayMetrics.density).toInt(), border) }
            isFocusable = true; isFocusableInTouchMode = true; id = View.generateViewId()
            // Swaps fill and text color on focus, matching the buttons styled in
            // applySettingsColors, so a D-pad user can see which button is selected.
            setOnFocusChangeListener { v, hasFocus ->
                val bg = v.background as? GradientDrawable
                if (hasFocus) { bg?.setColor(primary); setTextColor(Color.BLACK) }
                else { bg?.setColor(Color.TRANSPARENT); setTextColor(primary) }
            }
            // The dialog is dismissed before logout so it is gone by the time finishAffinity
            // closes the activities.
            setOnClickListener { dialog.dismiss(); logout() } }
        (dialogView as android.view.ViewGroup).addView(btnLogout, android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT))
        btnClose.isFocusable = true; btnClose.isFocusableInTouchMode = true
        // Links the two buttons for left and right D-pad navigation and starts focus on the logout
        // button.
        btnClose.nextFocusRightId = btnLogout.id; btnLogout.nextFocusLeftId = btnClose.id; btnLogout.requestFocus()
        btnClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Clears the stored credentials first, then finishAffinity closes this activity and those
     * below it in the task with the same affinity.
     */
    private fun logout() { authRepository.clearCredentials(); finishAffinity() }

    private fun clearCache() {
        // Limpa os caches do catálogo, como o "Atualizar" da Home
        DataCache.clear()
        DataCache.clearDisk(this)
        // The confirmation shows right after both clear calls return, with no check of their
        // result.
        AlertDialog.Builder(this).setTitle("Limpar Cache").setMessage("Cache limpo com sucesso!").setPositiveButton("OK", null).create().show()
    }

    /**
     * The empty catch covers NameNotFoundException from getPackageInfo, in which case no dialog
     * appears at all.
     */
    private fun showAboutDialog() {
        try { val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            AlertDialog.Builder(this).setTitle("Sobre o App").setMessage("Supremo Play\nVersão: $versionName\n\nAplicativo de streaming IPTV").setPositiveButton("OK", null).create().show() }
        catch (e: Exception) {}
    }

    /**
     * Every button gets its own GradientDrawable, so changing one button's fill on focus never
     * changes the others.
     */
    private fun applySettingsColors() {
        val primary = ColorManager.primary; val border = ColorManager.focusBorder
        // Focus border color with alpha 90, used as the unfocused button fill
        val bgTrans = Color.argb(90, Color.red(border), Color.green(border), Color.blue(border))
        val metrics = resources.displayMetrics
        val horizontalPadding = (24 * metrics.density).toInt(); val verticalPadding = (14 * metrics.density).toInt()

        findViewById<View>(R.id.settingsRoot)?.setBackgroundColor(Color.parseColor("#111318"))
        findViewById<TextView>(R.id.settingsTitle)?.setTextColor(primary)

        val buttons = listOf(
            findViewById<Button>(R.id.buttonClearCache), findViewById<Button>(R.id.buttonAbout),
            findViewById<Button>(R.id.buttonCheckUpdate), findViewById<Button>(R.id.buttonUpdate),
            findViewById<Button>(R.id.buttonLogout)
        )
        // Missing button ids are skipped by the null check instead of failing the whole styling
        // pass.
        buttons.forEach { btn -> if (btn != null) {
            val bg = GradientDrawable().apply { cornerRadius = 6f * metrics.density; setColor(bgTrans); setStroke((4 * metrics.density).toInt(), border) }
            btn.background = bg; btn.backgroundTintList = null
            // Removing the tint, the state animator and the foreground leaves the custom drawable
            // alone in deciding the look; minHeight keeps a 56dp touch and focus target.
            btn.stateListAnimator = null; btn.setForeground(null); btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding); btn.minHeight = (56 * metrics.density).toInt()
            btn.isFocusable = true; btn.isFocusableInTouchMode = true; btn.setTextColor(primary)
            btn.setOnFocusChangeListener { v, hasFocus ->
                val drawable = v.background as? GradientDrawable ?: bg
                if (hasFocus) { drawable.setColor(primary); drawable.setStroke((4 * metrics.density).toInt(), border); btn.setTextColor(Color.BLACK) }
                else { drawable.setColor(bgTrans); drawable.setStroke((4 * metrics.density).toInt(), border); btn.setTextColor(primary) }
            }
        } }

        // Gives the update card a 2dp border in the focus color so it matches the restyled
        // buttons.
        updateCard?.apply { setStrokeColor(border); strokeWidth = (2 * metrics.density).toInt(); setCardBackgroundColor(Color.parseColor("#1A1D24")) }
        findViewById<TextView>(R.id.updateTitle)?.setTextColor(primary); findViewById<TextView>(R.id.updateVersion)?.setTextColor(primary)
        findViewById<TextView>(R.id.downloadStatus)?.setTextColor(primary)
        // Tints the progress bar with the primary color so download progress uses the same
        // palette.
        findViewById<ProgressBar>(R.id.downloadProgress)?.progressTintList = ColorStateList.valueOf(primary)
    }

    /**
     * Gives the dialog's layout buttons a transparent fill with a border and swaps to a primary
     * fill on focus; filterNotNull skips a button the layout lacks, and the root border is set
     * only when the root's background is a GradientDrawable.
     */
    private fun applyDynamicColorsToDialog(dialogView: View) {
        val primary = ColorManager.primary; val border = ColorManager.focusBorder
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose); val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        listOf(btnClose, btnConfirm).filterNotNull().forEach { btn -> val bg = GradientDrawable().apply { cornerRadius = 8f * resources.displayMetrics.density; setColor(Color.TRANSPARENT); setStroke((2 * resources.displayMetrics.density).toInt(), border) }; btn.background = bg; btn.setTextColor(primary)
            btn.setOnFocusChangeListener { v, hasFocus ->
                val drawable = v.background as? GradientDrawable ?: bg
                if (hasFocus) { drawable.setColor(primary); btn.setTextColor(Color.BLACK) }
                else { drawable.setColor(Color.TRANSPARENT); btn.setTextColor(primary) }
                // Reassigns the background so the fallback drawable is shown when the original
                // background was not a GradientDrawable.
                v.background = drawable
            } }
        (dialogView.background as? GradientDrawable)?.setStroke((2 * resources.displayMetrics.density).toInt(), border)
    }
}
