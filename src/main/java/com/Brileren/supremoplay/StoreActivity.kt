/*
 * Shows a horizontal list of downloadable apps, first from a JSON cache in shared preferences and
 * then from a remote JSON endpoint, whose result replaces the list and is written back to the
 * cache. Tapping an item opens a confirmation dialog, and confirming streams the APK into the
 * cache directory behind a progress dialog before handing it to the system installer through a
 * FileProvider URI. The same apps list instance is given to StoreAdapter, and each change to it is
 * followed by notifyDataSetChanged. Network work runs on Dispatchers.IO inside lifecycleScope,
 * while view updates happen on the main thread. Buttons in both dialogs get an outlined shape that
 * fills with the primary color while focused.
 */
package com.Brileren.supremoplay

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class StoreActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView
    private lateinit var adapter: StoreAdapter
    /**
     * Backing list for the adapter built in setupRecyclerView; loadApps clears and refills this
     * one instance instead of replacing it.
     */
    private val apps = mutableListOf<StoreApp>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)

        recyclerView = findViewById(R.id.storeRecyclerView)
        progressBar = findViewById(R.id.storeProgressBar)
        emptyView = findViewById(R.id.storeEmptyView)

        setupRecyclerView()
        loadApps()
    }

    private fun setupRecyclerView() {
        // The click lambda sends each tapped item to showDownloadDialog.
        adapter = StoreAdapter(apps) { app -> showDownloadDialog(app) }
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
    }

    private fun loadApps() {
        // Runs on the main thread in lifecycleScope. Only fetchAppsFromApi switches to the IO
        // dispatcher, so the cache read and all view changes stay on the main thread.
        lifecycleScope.launch {
            try {
                // Everything but the spinner is hidden until one of the two sources yields data.
                progressBar.visibility = View.VISIBLE
                emptyView.visibility = View.GONE
                recyclerView.visibility = View.GONE

                // 1. Tenta carregar do cache primeiro
                val cachedApps = loadFromCache()
                // An empty or unreadable cache leaves the list hidden, and the spinner stays up
                // until the network call ends.
                if (cachedApps.isNotEmpty()) {
                    apps.clear()
                    apps.addAll(cachedApps)
                    adapter.notifyDataSetChanged()
                    recyclerView.visibility = View.VISIBLE
                }

                // 2. Busca dados frescos da API
                val freshApps = fetchAppsFromApi()
                
                // Fresh data replaces the cached data only when it is non-empty. An empty result
                // from an HTTP error, success not true or a missing array keeps whatever the cache
                // showed. The empty message appears only when neither source produced anything.
                // Example: the cache holds 3 apps and the API returns none, so the 3 stay visible.
                if (freshApps.isNotEmpty()) {
                    apps.clear()
                    apps.addAll(freshApps)
                    adapter.notifyDataSetChanged()
                    saveToCache(freshApps)
                    recyclerView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                } else if (apps.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                    emptyView.text = "Nenhum app disponível na loja"
                }

            } catch (e: Exception) {
                Log.e(TAG, "loadApps: Erro", e)
                if (apps.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                    emptyView.text = "Erro ao carregar loja: ${e.message}"
                }
            } finally {
                // Runs after success and after errors alike, so the spinner is hidden once the
                // request has finished.
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun loadFromCache(): List<StoreApp> {
        return try {
            val prefs = getSharedPreferences("supremo_prefs", Context.MODE_PRIVATE)
            // A missing entry means there is no cache yet. It is reported as an empty list, the
            // same as a parse failure.
            val json = prefs.getString(CACHE_KEY, null) ?: return emptyList()
            val gson = Gson()
            // The TypeToken keeps the generic List<StoreApp> type at runtime, so Gson builds
            // StoreApp objects rather than maps.
            val type = object : TypeToken<List<StoreApp>>() {}.type
            gson.fromJson(json, type)
        } catch (e: Exception) {
            Log.e(TAG, "loadFromCache: Erro", e)
            emptyList()
        }
    }

    private fun saveToCache(apps: List<StoreApp>) {
        try {
            val prefs = getSharedPreferences("supremo_prefs", Context.MODE_PRIVATE)
            val gson = Gson()
            val json = gson.toJson(apps)
            // Each save overwrites the whole previous cache with the latest non-empty list.
            // apply() writes asynchronously.
            prefs.edit().putString(CACHE_KEY, json).apply()
        } catch (e: Exception) {
            Log.e(TAG, "saveToCache: Erro", e)
        }
    }

    /**
     * Returns an empty list for a non-2xx status, a missing body, success not true or a missing
     * apps array. Exceptions from the network or parsing are rethrown so that loadApps can display
     * them.
     */
    private suspend fun fetchAppsFromApi(): List<StoreApp> {
        return withContext(Dispatchers.IO) {
            try {
                val url = "https://store.example/api/app_store.php"
                Log.d(TAG, "fetchAppsFromApi: URL: $url")
                
                // A new client with 10-second connect and read timeouts is built for each call.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                val res = client.newCall(request).execute()
                val code = res.code
                // Any status outside 200 to 299, such as 404 or 500, counts as no data rather than
                // as an exception.
                if (code !in 200..299) {
                    Log.e(TAG, "fetchAppsFromApi: HTTP Error $code")
                    return@withContext emptyList()
                }

                val body = res.body ?: return@withContext emptyList()
                val responseText = body.string()
                
                Log.d(TAG, "fetchAppsFromApi: Response: $responseText")

                val gson = Gson()
                val response = gson.fromJson(responseText, JsonObject::class.java)

                // A missing success field gives null, which fails the != true check just like
                // false does.
                if (response.get("success")?.asBoolean != true) {
                    Log.e(TAG, "fetchAppsFromApi: API retornou success=false")
                    return@withContext emptyList()
                }

                val appsArray = response.getAsJsonArray("apps") ?: return@withContext emptyList()
                val appsList = mutableListOf<StoreApp>()

                for (item in appsArray) {
                    // Each entry is parsed on its own. A non-object entry or a field of the wrong
                    // type is logged and skipped, so one bad item does not drop the rest. Missing
                    // fields fall back to defaults: an entry with only a name gets empty
                    // description, image and download URLs.
                    try {
                        val appObj = item.asJsonObject
                        val app = StoreApp(
                            name = appObj.get("name")?.asString ?: "App",
                            description = appObj.get("description")?.asString ?: "",
                            imageUrl = appObj.get("image_url")?.asString ?: "",
                            downloadUrl = appObj.get("download_url")?.asString ?: "",
                            iconKey = appObj.get("icon")?.asString ?: "default",
                            colorHex = appObj.get("color")?.asString ?: "FFD4AF37"
                        )
                        appsList.add(app)
                    } catch (e: Exception) {
                        Log.w(TAG, "fetchAppsFromApi: Erro ao processar app", e)
                    }
                }

                Log.d(TAG, "fetchAppsFromApi: ${appsList.size} apps carregados")
                appsList
            } catch (e: Exception) {
                // loadApps shows the error, not an empty store.
                Log.e(TAG, "fetchAppsFromApi: Erro", e)
                throw e
            }
        }
    }

    /**
     * Reuses a generic notification layout, restyles its buttons and appends a download button at
     * runtime. The dialog is created before the button so that the button's click can dismiss it.
     */
    private fun showDownloadDialog(app: StoreApp) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_golden_notifications, null)
        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)

        val dialog = builder.create()
        // A transparent window lets the layout's own background define the dialog's visible shape.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // Cores dinâmicas
        val primaryColor = ColorManager.getPrimary()
        val focusBorderColor = ColorManager.getFocusBorder()
        
        // Styles whichever of the known button ids exist in this layout. Ids the layout lacks are
        // found as null and skipped.
        applyDynamicColorsToDialog(dialogView)

        val titleTv = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val messageTv = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)

        titleTv.text = "📱 Baixar ${app.name}"
        messageTv.text = "${app.description}\n\nDeseja baixar e instalar este aplicativo?"
        btnClose.text = "Depois"

        // Adicionar botão de download
        val downloadBtn = Button(this).apply {
            text = "📥 Baixar Agora"
            isFocusable = true
            isFocusableInTouchMode = true
            setTextColor(primaryColor)
            // The drawable belongs to this button alone, so the focus listener can recolor it
            // without touching other buttons.
            val downloadShape = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE }
            // Converts 8 dp to pixels; for example, a density of 2.0 gives 16 px.
            downloadShape.cornerRadius = 8 * resources.displayMetrics.density
            downloadShape.setColor(Color.TRANSPARENT)
            downloadShape.setStroke((2 * resources.displayMetrics.density).toInt(), focusBorderColor)
            background = downloadShape
            
            // Focus fills the shape with the primary color and switches the text to black; losing
            // focus restores the transparent fill and the primary-colored text.
            onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    downloadShape.setColor(primaryColor)
                    setTextColor(Color.BLACK)
                } else {
                    downloadShape.setColor(Color.TRANSPARENT)
                    setTextColor(primaryColor)
                }
                v.background = downloadShape
            }
            // Dismisses this dialog first, so the progress dialog opened by downloadApp is the
            // only one left on screen.
            setOnClickListener {
                dialog.dismiss()
                downloadApp(app)
            }
        }

        val paddingPx = (8 * resources.displayMetrics.density).toInt()
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Top and side margins are set and the bottom is 0. The button is then added as the last
        // child of the layout's root, which the cast requires to be a ViewGroup.
        params.setMargins(paddingPx, paddingPx, paddingPx, 0)
        (dialogView as ViewGroup).addView(downloadBtn, params)

        btnClose.setOnClickListener { dialog.dismiss() }

        dialog.show()

        // Forçar foco
        downloadBtn.post {
            // Posted so that it runs after show() has attached the view, so the download button
            // rather than the close button starts focused.
            downloadBtn.requestFocus()
        }
    }

    /**
     * Shows a non-cancelable progress dialog, downloads on the IO dispatcher while posting
     * progress to it, then either starts the installer or reports the error. The cancel button
     * works only through the shared cancelled flag.
     */
    private fun downloadApp(app: StoreApp) {
        val progressDialogView = layoutInflater.inflate(R.layout.dialog_download_progress, null)

        val progressDialog = AlertDialog.Builder(this)
            .setView(progressDialogView)
            .setCancelable(false)
            .create()

        progressDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Cores dinâmicas
        val primaryColor = ColorManager.getPrimary()
        val focusBorderColor = ColorManager.getFocusBorder()

        val downloadTitle = progressDialogView.findViewById<TextView>(R.id.downloadTitle)
        val downloadProgressBar = progressDialogView.findViewById<ProgressBar>(R.id.downloadProgressBar)
        val downloadStatus = progressDialogView.findViewById<TextView>(R.id.downloadStatus)
        val btnCancelDownload = progressDialogView.findViewById<Button>(R.id.btnCancelDownload)

        // The ?. calls skip any view this layout does not contain.
        downloadTitle?.text = "📥 Baixando ${app.name}"
        downloadProgressBar?.max = 100
        downloadProgressBar?.progress = 0
        downloadStatus?.text = "Iniciando download..."
        downloadProgressBar?.progressTintList = ColorStateList.valueOf(primaryColor)
        downloadStatus?.setTextColor(primaryColor)
        downloadTitle?.setTextColor(focusBorderColor)

        // Set on the main thread by the cancel button. It is read by the progress callback on the
        // IO thread and again after the download returns.
        var cancelled = false
        btnCancelDownload?.let {
            it.setTextColor(primaryColor)
            val shape = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 8 * resources.displayMetrics.density
                setColor(Color.TRANSPARENT)
                setStroke((2 * resources.displayMetrics.density).toInt(), focusBorderColor)
            }
            it.background = shape
            
            it.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                val focusShape = v.background as? GradientDrawable
                if (hasFocus) {
                    focusShape?.setColor(primaryColor)
                    it.setTextColor(Color.BLACK)
                } else {
                    focusShape?.setColor(Color.TRANSPARENT)
                    it.setTextColor(primaryColor)
                }
            }

            it.setOnClickListener {
                cancelled = true
                progressDialog.dismiss()
            }
        }
        progressDialog.show()

        lifecycleScope.launch {
            try {
                val apkFile = withContext(Dispatchers.IO) {
                    downloadApkWithProgress(app.downloadUrl) { progress, downloaded, total ->
                        // Cancel stops the download at its next block; the catch below then shows nothing.
                        if (cancelled) throw InterruptedIOException("Download cancelado")
                        // Progress arrives on the IO thread, so view updates are posted to the
                        // main thread. Example: 5,242,880 of 10,485,760 bytes gives 50 and the
                        // text "5.0 MB / 10.0 MB (50%)".
                        runOnUiThread {
                            downloadProgressBar?.progress = progress
                            val downloadedMB = downloaded / (1024f * 1024f)
                            val totalMB = total / (1024f * 1024f)
                            downloadStatus?.text = String.format("%.1f MB / %.1f MB (%d%%)", downloadedMB, totalMB, progress)
                        }
                    }
                }

                // Cancel can arrive after the last block, when no callback checks the flag any
                // more. This check then skips the install.
                if (cancelled) return@launch

                // A null file comes from a non-success status or a missing body.
                if (apkFile != null && apkFile.exists()) {
                    downloadStatus?.text = "✅ Download completo! Instalando..."
                    installApk(apkFile)
                    progressDialog.dismiss()
                } else {
                    downloadStatus?.text = "❌ Erro no download"
                    Toast.makeText(this@StoreActivity, "Erro ao baixar ${app.name}", Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                }
            } catch (e: Exception) {
                Log.e(TAG, "downloadApp: Erro", e)
                if (!cancelled) {
                    downloadStatus?.text = "❌ Erro: ${e.message}"
                    Toast.makeText(this@StoreActivity, "Erro: ${e.message}", Toast.LENGTH_SHORT).show()
                }
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Blocks the calling thread, which is the IO dispatcher here. Returns null for a non-success
     * status or a missing body. I/O errors and exceptions thrown by onProgress propagate to the
     * caller.
     */
    private fun downloadApkWithProgress(url: String, onProgress: (Int, Long, Long) -> Unit): File? {
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .build()

        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            Log.e(TAG, "Download failed: ${response.code}")
            return null
        }

        val body = response.body ?: return null
        val contentLength = body.contentLength()

        // Uses a fixed name in cacheDir, so each download replaces the previous file. installApk
        // serves this same path through the FileProvider.
        val apkFile = File(cacheDir, "store_app.apk")
        if (apkFile.exists()) apkFile.delete()

        val input = body.byteStream()
        val output = FileOutputStream(apkFile)

        try {
            var bytesDownloaded = 0L
            val buffer = ByteArray(8192)
            var read: Int

            // Reads in 8 KB blocks and reports progress after each block is written.
            while (input.read(buffer).also { read = it } != -1) {
                output.write(buffer, 0, read)
                bytesDownloaded += read

                // contentLength is -1 when the server sends no length. In that case the callback
                // never runs, so neither progress updates nor the cancel check happen until the
                // stream ends.
                if (contentLength > 0) {
                    // Multiplying before dividing keeps whole-number precision; for example, 4,096
                    // of 8,192 bytes gives 50.
                    val percent = (bytesDownloaded * 100 / contentLength).toInt()
                    onProgress(percent, bytesDownloaded, contentLength)
                }
            }

            output.flush()
            return apkFile
        } finally {
            // Closing in finally also covers the exception onProgress throws on cancel.
            input.close()
            output.close()
        }
    }

    private fun installApk(apkFile: File) {
        try {
            // getUriForFile throws when no provider with this authority covers the file. That
            // exception, or a missing handler for the intent, ends up in the toast below.
            val apkUri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", apkFile)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI, which it
                // could not open as a plain file path.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao instalar APK", e)
            Toast.makeText(this, "Erro ao instalar: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Applies the same outlined, focus-filled style to any of four known button ids present in the
     * dialog, and recolors the root's border.
     */
    private fun applyDynamicColorsToDialog(dialogView: View) {
        val primaryColor = ColorManager.getPrimary()
        val focusBorderColor = ColorManager.getFocusBorder()

        fun styleButton(button: Button?) {
            button?.let {
                val shape = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE }
                shape.cornerRadius = 8 * resources.displayMetrics.density
                shape.setColor(Color.TRANSPARENT)
                shape.setStroke((2 * resources.displayMetrics.density).toInt(), focusBorderColor)
                it.background = shape
                it.setTextColor(primaryColor)
                
                it.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        shape.setColor(primaryColor)
                        it.setTextColor(Color.BLACK)
                    } else {
                        shape.setColor(Color.TRANSPARENT)
                        it.setTextColor(primaryColor)
                    }
                    v.background = shape
                }
            }
        }

        styleButton(dialogView.findViewById(R.id.btnClose))
        styleButton(dialogView.findViewById(R.id.btnConfirm))
        styleButton(dialogView.findViewById(R.id.btnCancel))
        styleButton(dialogView.findViewById(R.id.btnUpdate))

        // Only a GradientDrawable background gets its border recolored. Any other drawable type is
        // left unchanged.
        val currentDrawable = dialogView.background
        if (currentDrawable != null) {
            if (currentDrawable is GradientDrawable) {
                currentDrawable.setStroke((2 * resources.displayMetrics.density).toInt(), focusBorderColor)
            }
        }
    }

    /**
     * CACHE_KEY is the one key both cache methods read and write in the supremo_prefs file.
     */
    companion object {
        private const val TAG = "StoreActivity"
        private const val CACHE_KEY = "app_store_cache"
    }
}
