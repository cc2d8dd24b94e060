/*
 * Builds and drives a home screen for a remote-controlled streaming client, with a header of icon
 * buttons, a row of category chips, a horizontal list of items to resume, and a weather card.
 * onCreate binds the views and wires their listeners, then starts independent coroutines on
 * lifecycleScope. These load the resume list (cache first, then network), check for an app update,
 * poll the notification badge every two hours, apply branding from SharedPreferences and refresh
 * it at most once per 24 hours, and fill the weather card from IP geolocation plus a forecast
 * request. The focus listeners and onKeyDown share three index fields (header, category, card),
 * which let D-pad moves wrap around and return to the last position in each group. Dialogs are
 * inflated on demand and recolored from ColorManager, and opening a resume item builds a stream
 * URL from the stored server credentials before starting the player.
 */
package com.Brileren.supremoplay

import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class HomeActivity : AppCompatActivity() {

    companion object {
        // Cache de branding (SharedPreferences) para exibir na hora + atualizar em background
        private const val BRANDING_CACHE_PREFS = "app_branding_cache"
        private const val BRANDING_KEY_LOGO = "logo_url"
        private const val BRANDING_KEY_BG = "background_url"
        private const val BRANDING_KEY_LAST_FETCH = "last_fetch_time"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms; refreshBrandingFromServerIfNeeded skips the network
         * while the saved fetch time is at most this old, so a fetch 23 hours ago is reused and
         * one 25 hours ago is refetched.
         */
        private const val BRANDING_MAX_AGE_MS = 24 * 60 * 60 * 1000L // 24h

        // Intervalo mínimo entre atualizações do clima
        private const val WEATHER_MIN_REFRESH_MS = 10 * 60 * 1000L // 10 minutos

        // Bolinhas do PIN: preenchidas na cor primária até o número de dígitos digitados
        fun updateDots(dots: List<View>, pin: Ref.ObjectRef<String>, primary: Int) {
            // A dot at position i is filled with the primary color when i is below the PIN length;
            // for pin "12" and four dots, dots 0 and 1 take the primary color and dots 2 and 3
            // stay grey. The PIN is passed as a Ref.ObjectRef so a caller can change it and later
            // calls see the new text.
            dots.forEachIndexed { index, dot ->
                dot.setBackgroundColor(if (index < pin.element.length) primary else Color.parseColor("#FF555555"))
            }
        }
    }

    /**
     * Assigned in onCreate right after setContentView; reading any of these lateinit views before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var categoriesContainer: LinearLayout
    private lateinit var continueRecyclerView: RecyclerView
    private lateinit var continueProgressBar: ProgressBar
    private lateinit var continueEmptyTextView: TextView
    private lateinit var homeBackgroundImageView: ImageView
    private lateinit var homeLogoImageView: ImageView

    /**
     * Created in onCreate; internal rather than private, so other code in the module that is
     * handed this activity can read it.
     */
    internal lateinit var authRepository: AuthRepository
    /**
     * Also created in onCreate; it is used for PIN checks, deleting resume progress and fetching
     * branding, so every one of those paths depends on onCreate having run first.
     */
    internal lateinit var cloudSyncService: CloudSyncServiceNative

    /**
     * The order of this list is the left/right order used by focusHeaderAt and the index kept in
     * focusedHeaderIndex; listOfNotNull drops buttons missing from the layout, which shifts the
     * indexes of the buttons that follow.
     */
    private lateinit var headerButtons: List<ImageButton>

    /**
     * Built lazily on the first httpGet call and reused for every geolocation and forecast
     * request, with 10 s connect and read timeouts; the APK download builds its own client with
     * longer limits.
     */
    private val sharedHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    // Weather widget state (card dentro do header)
    private var weatherCard: android.view.View? = null
    /**
     * These weather views are nullable because findViewById returns null when the layout lacks an
     * id; every write goes through ?. so a missing view is simply skipped.
     */
    private var weatherEmoji: TextView? = null
    private var weatherLocation: TextView? = null
    private var weatherTemp: TextView? = null
    private var weatherSummary: TextView? = null
    private var weatherDetails: TextView? = null
    private var weatherUpdatedAt: TextView? = null

    // Controle de atualização do clima
    private var lastWeatherFetchMs: Long = 0L

    // Estado de navegação D-PAD (remote)
    private val categoryChipViews = mutableListOf<android.view.View>()
    /**
     * The same list object is handed to ContinueAdapter, so any change here must be followed by a
     * notify call on continueAdapter before the RecyclerView shows it.
     */
    internal val continueItems = mutableListOf<ContinueItem>()
    /**
     * Lazy so the adapter is created the first time setupContinueRecycler attaches it, after
     * continueItems has been initialised.
     */
    internal val continueAdapter: ContinueAdapter by lazy {
        ContinueAdapter(continueItems)
    }

    /**
     * Index into both categories and categoryChipViews; the two stay aligned because
     * renderCategoryChips builds one chip per category in the same order.
     */
    private var selectedCategoryIndex: Int = 0
    /**
     * Adapter position of the card focused last; it is set by each card's focus listener and by
     * focusContinueAt, and it is where UP/DOWN land when entering the list.
     */
    private var continueFocusedIndex: Int = 0
    /**
     * Header button reached last; it is written by each header button's focus listener and by
     * focusHeaderAt, and used when focus returns to the header.
     */
    private var focusedHeaderIndex: Int = 0

    // Sistema de Atualização
    private var updateAvailable = false
    /**
     * Filled by checkForUpdates and read by showUpdateDialog and displayNotificationsList; they
     * stay empty until that coroutine completes.
     */
    private var latestVersion = ""
    /**
     * Set from the update info together with the other update fields; internal, so module code
     * outside this class can read it.
     */
    internal var downloadUrl = ""
    private var releaseNotes = ""

    // Notificações
    private var unreadNotificationsCount = 0
    /**
     * The last list returned by checkUnreadNotifications, so showNotificationsDialog can render at
     * once while its own reload runs.
     */
    internal var cachedNotifications: List<NotificationItem> = emptyList()

    // Segundos restantes de bloqueio do XXX (exibidos no badge do chip)
    private var xxxLockRemainingSeconds: Int = 0

    /**
     * The list order fixes the chip order and the D-pad index; navigateToCategory and
     * selectCategoryByKey match on the first argument (the key), the second is the chip label, and
     * only KIDS carries an explicit image resource.
     */
    private val categories = listOf(
        HomeCategory("TV", "TV AO VIVO"),
        HomeCategory("JOGOS", "JOGOS DO DIA"),
        HomeCategory("FILMES", "FILMES"),
        HomeCategory("SERIES", "SÉRIES"),
        HomeCategory("KIDS", "KIDS", R.drawable.btn_kids),
        HomeCategory("XXX", "XXX")
    )


    // =========================================================
    // CORES DINÂMICAS
    // =========================================================

    /**
     * Aplica a cor de foco (ColorManager) nos botões do header
     * e na borda da seção "Continue Assistindo".
     */
    private fun applyDynamicColors() {
        // Header buttons - aplicar focusBorder
        headerButtons.forEach { button ->
            button.setColorFilter(ColorManager.focusBorder, PorterDuff.Mode.SRC_IN)
        }

        // Seção com borda
        val sectionDrawable = findViewById<View>(R.id.continueSection)
        // The section may be absent from the layout, in which case no border is drawn.
        if (sectionDrawable != null) {
            val background = sectionDrawable.background
            // Only a GradientDrawable background can take a stroke here; any other drawable type
            // is left untouched.
            if (background != null && background is GradientDrawable) {
                // Converts 3 dp to pixels and truncates, so density 2.0 gives 6 px and density 1.5
                // gives 4 px.
                val borderWidth = (3 * resources.displayMetrics.density).toInt()
                background.setStroke(borderWidth, ColorManager.focusBorder)
            }
        }
    }

    /**
     * Aplica cores dinâmicas em diálogos usando ColorManager.
     * - Texto de todos os botões na cor de foco
     * - Botões do teclado de PIN: fundo transparente com moldura na cor de foco
     * - Foco: fundo na cor de foco + texto preto | sem foco: transparente + texto na cor de foco
     * - Fundo do diálogo escuro com borda na cor de foco
     */
    private fun applyDynamicColorsToDialog(dialogView: View) {
        // Todos os botões (genéricos e PIN pad) que existirem no layout
        val actionButtons = listOf<Button?>(
            dialogView.findViewById(R.id.btnClose),
            dialogView.findViewById(R.id.btnConfirm),
            dialogView.findViewById(R.id.btnCancel),
            dialogView.findViewById(R.id.btnUpdate)
        ).filterNotNull()

        // Each lookup returns null when the inflated layout lacks that id, and filterNotNull drops
        // those, which lets one function serve the PIN, update and notification layouts.
        val pinButtons = listOf<Button?>(
            dialogView.findViewById(R.id.btn0),
            dialogView.findViewById(R.id.btn1),
            dialogView.findViewById(R.id.btn2),
            dialogView.findViewById(R.id.btn3),
            dialogView.findViewById(R.id.btn4),
            dialogView.findViewById(R.id.btn5),
            dialogView.findViewById(R.id.btn6),
            dialogView.findViewById(R.id.btn7),
            dialogView.findViewById(R.id.btn8),
            dialogView.findViewById(R.id.btn9),
            dialogView.findViewById(R.id.btnClear),
            dialogView.findViewById(R.id.btnOk)
        ).filterNotNull()

        // PIN pad buttons form the second part of this list, so pinButtons.contains below is what
        // separates pad styling from plain action buttons.
        val allButtons = actionButtons + pinButtons

        // Every button gets the same focus color, captured once per button, so a later change in
        // ColorManager only takes effect when this function runs again.
        allButtons.forEach { button ->
            Log.d("PIN_DEBUG", "Primary: ${ColorManager.primary}, Focus: ${ColorManager.focusBorder}")

            // Cor dinâmica da moldura
            val focusColor = ColorManager.focusBorder

            Log.d("PIN_DEBUG", "Usando cor da moldura para botões: $focusColor")

            // Aplica cor do texto em TODOS os botões
            button.setTextColor(focusColor)

            // Botões do pad de PIN recebem tamanho e moldura
            if (pinButtons.contains(button)) {
                // Garante tamanho do botão e do texto
                button.layoutParams.height = (50 * resources.displayMetrics.density).toInt()
                // textSize in Kotlin assigns scaled pixels (sp), while the height above is
                // converted from 50 dp to raw pixels.
                button.textSize = 20f

                Log.d("PIN_DEBUG", "Aplicando cor ${focusColor} ao botão ${button.id}")

                // MaterialButton keeps its own shape and is restyled through its stroke, corner
                // and tint properties; a plain Button instead has its whole background replaced.
                if (button is MaterialButton) {
                    button.strokeWidth = (3 * resources.displayMetrics.density).toInt()
                    button.cornerRadius = (8 * resources.displayMetrics.density).toInt()
                    button.strokeColor = ColorStateList.valueOf(focusColor)

                    // Fundo transparente
                    button.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)

                    // Ripple na cor da moldura
                    button.rippleColor = ColorStateList.valueOf(focusColor)
                } else {
                    // Fallback para Button comum
                    val bg = GradientDrawable().apply {
                        cornerRadius = 8 * resources.displayMetrics.density
                        setColor(Color.TRANSPARENT)
                        setStroke((3 * resources.displayMetrics.density).toInt(), focusColor)
                    }
                    // This replaces whatever background the layout gave the plain button.
                    button.background = bg
                }
                // Forces a redraw so the new stroke and tint appear without waiting for the next
                // layout pass.
                button.invalidate()
            }

            // Listener de foco
            button.setOnFocusChangeListener { v, hasFocus ->
                if (v is MaterialButton) {
                    // Stroke color and width are set again on every focus change, so a focused
                    // MaterialButton always keeps the 3 dp border.
                    v.strokeColor = ColorStateList.valueOf(focusColor)
                    v.strokeWidth = (3 * resources.displayMetrics.density).toInt()
                    // Focused buttons swap to a filled background with black text, and unfocused
                    // ones return to transparent with the focus color, so the focused key stays
                    // readable on the dark dialog.
                    if (hasFocus) {
                        // Focado: fundo na cor de foco com texto preto para contraste
                        v.backgroundTintList = ColorStateList.valueOf(focusColor)
                        v.setTextColor(Color.BLACK)
                    } else {
                        // Sem foco: fundo transparente com texto na cor de foco
                        v.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
                        v.setTextColor(focusColor)
                    }
                } else {
                    // Button comum: novo fundo com moldura a cada troca de foco
                    val bg = GradientDrawable().apply {
                        // A plain Button gets a new GradientDrawable on every focus change instead
                        // of mutating the old one.
                        cornerRadius = 8 * resources.displayMetrics.density
                        setStroke((3 * resources.displayMetrics.density).toInt(), focusColor)
                    }
                    // The fill color depends on focus, while the stroke is the same in both
                    // states.
                    if (hasFocus) {
                        bg.setColor(focusColor)
                        if (v is Button) v.setTextColor(Color.BLACK)
                    } else {
                        bg.setColor(Color.TRANSPARENT)
                        if (v is Button) v.setTextColor(focusColor)
                    }
                    // v is the button the listener was registered on, so the new drawable replaces
                    // that button's background.
                    v.background = bg
                }
            }
        }

        // Fundo do diálogo
        val dialogDrawable = GradientDrawable().apply {
            // 12 dp corners and a 3 dp focus-colored border on a fixed dark fill; the callers set
            // the window background to transparent so these rounded corners are what shows.
            cornerRadius = 12 * resources.displayMetrics.density
            // Fundo escuro
            setColor(Color.parseColor("#FF111318"))
            // Borda na cor de foco
            setStroke((3 * resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
        }
        // Overrides the root background declared in the dialog layout.
        dialogView.background = dialogDrawable
    }

    // =========================================================
    // LIFECYCLE
    // =========================================================

    override fun onResume() {
        // Runs on first start right after onCreate and again on every return from another screen.
        super.onResume()
        // Reloading here picks up progress saved while another screen was in front.
        loadContinueList()
        // Refreshes the badge so notifications read elsewhere or newly published ones show on
        // return.
        checkUnreadNotifications()
        // Atualiza widget de clima se necessário ao retornar à Home
        refreshWeatherIfNeeded()
    }

    /**
     * The order of the steps matters: views must be bound before any listener or loader touches
     * them, and the repositories must exist before the loaders that read the username.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setContentView must precede every findViewById below, or they all return null.
        setContentView(R.layout.activity_home)
        enableImmersiveMode()

        // Both services take the activity as their context.
        authRepository = AuthRepository(this)
        cloudSyncService = CloudSyncServiceNative(this)

        // Because these are lateinit and non-null, a missing id here fails at the first later use,
        // not at this assignment.
        categoriesContainer = findViewById(R.id.categoriesContainer)
        continueRecyclerView = findViewById(R.id.continueRecyclerView)
        continueProgressBar = findViewById(R.id.continueProgressBar)
        continueEmptyTextView = findViewById(R.id.continueEmptyTextView)
        homeBackgroundImageView = findViewById(R.id.homeBackgroundImageView)
        homeLogoImageView = findViewById(R.id.homeLogoImageView)

        // Every listed id also gets its click listener in setupHeaderButtons; this list is only
        // used for focus styling, color tinting and D-pad order.
        headerButtons = listOfNotNull<ImageButton>(
            findViewById(R.id.buttonQuickXxx),
            findViewById(R.id.buttonNotifications),
            findViewById(R.id.buttonStore),
            findViewById(R.id.buttonFavorites),
            findViewById(R.id.buttonSearch),
            findViewById(R.id.buttonRefresh),
            findViewById(R.id.buttonUpdate),
            findViewById(R.id.buttonSettings)
        )

        // Bind weather widget views (card dentro do header)
        weatherCard = findViewById(R.id.weatherCard)
        // Bound before fetchWeatherWidget, which is launched at the end of onCreate and writes to
        // these views.
        weatherEmoji = findViewById(R.id.weatherEmoji)
        weatherLocation = findViewById(R.id.weatherLocation)
        weatherTemp = findViewById(R.id.weatherTemp)
        weatherSummary = findViewById(R.id.weatherSummary)
        weatherDetails = findViewById(R.id.weatherDetails)
        weatherUpdatedAt = findViewById(R.id.weatherUpdatedAt)

        // setupHeaderButtons reads headerButtons, renderCategoryChips fills categoryChipViews for
        // D-pad lookups, and setupContinueRecycler attaches the adapter before loadContinueList
        // sends any notify calls.
        setupHeaderButtons()
        renderCategoryChips()
        setupContinueRecycler()

        // Its result arrives asynchronously; the cached list, if present, is shown synchronously
        // first.
        loadContinueList()

        // Verifica atualizações ao abrir
        checkForUpdates()

        // Notificações: carrega badge e inicia checagem periódica (a cada 2 horas)
        checkUnreadNotifications()
        // The loop suspends for two hours before its first check, so the immediate check above
        // covers startup.
        startPeriodicNotificationCheck()

        // Aplica logo/background do cache IMEDIATAMENTE
        applyBrandingFromCache()
        // Atualiza da API apenas se cache tiver mais de 24h
        refreshBrandingFromServerIfNeeded()

        // Aplica cores dinâmicas
        applyDynamicColors()

        // Clima local
        fetchWeatherWidget()
    }

    /**
     * lifecycleScope coroutines, including the notification loop, are cancelled at destroy.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Limpa RecyclerView
        continueRecyclerView.adapter = null
        // Clearing the index lists prevents D-pad helpers from finding views from this destroyed
        // instance.
        continueItems.clear()
        categoryChipViews.clear()
    }

    /**
     * onTrimMemory receives the system memory-pressure level; larger values mean more pressure.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // RUNNING_LOW and every higher level, such as RUNNING_CRITICAL, UI_HIDDEN and the
        // background levels, trigger the cache trim; RUNNING_MODERATE and lower are ignored.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            Log.w("HomeActivity", "onTrimMemory: nível=$level, liberando dados pesados do cache")
            DataCache.trimMemory()
        }
    }

    // =========================================================
    // HEADER BUTTONS
    // =========================================================

    private fun setupHeaderButtons() {
        // Selects the XXX chip first so the row highlights it, then navigates, which puts the PIN
        // dialog in front of that section.
        findViewById<ImageButton>(R.id.buttonQuickXxx)?.setOnClickListener {
            selectCategoryByKey("XXX")
            navigateToCategory(categories[selectedCategoryIndex])
        }

        // The dialog reads cachedNotifications first and then reloads them itself.
        findViewById<ImageButton>(R.id.buttonNotifications)?.setOnClickListener {
            showNotificationsDialog()
        }

        findViewById<ImageButton>(R.id.buttonStore)?.setOnClickListener {
            startActivity(Intent(this, StoreActivity::class.java))
        }

        findViewById<ImageButton>(R.id.buttonFavorites)?.setOnClickListener {
            val intent = Intent(this, FavoritesActivity::class.java)
            startActivity(intent)
        }

        findViewById<ImageButton>(R.id.buttonSearch)?.setOnClickListener {
            val intent = Intent(this, SearchActivity::class.java)
            startActivity(intent)
        }

        // Clears every cached catalog and restarts the preload flow, ending this screen.
        findViewById<ImageButton>(R.id.buttonRefresh)?.setOnClickListener {
            refreshCatalog()
        }

        // The dialog is always shown from this button: with no update it shows the up-to-date
        // message instead.
        findViewById<ImageButton>(R.id.buttonUpdate)?.setOnClickListener {
            showUpdateDialog()
        }

        findViewById<ImageButton>(R.id.buttonSettings)?.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Inicializa foco dos botões
        headerButtons.forEachIndexed { idx, button ->
            button.isFocusable = true
            // Also focusable in touch mode, so a tap first moves focus to the button and applies
            // the focused style.
            button.isFocusableInTouchMode = true

            // Each listener captures its own idx, which is how a focus change from any source,
            // touch or D-pad, keeps focusedHeaderIndex in step with the visible highlight.
            button.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // Recording idx here lets UP/DOWN from the other rows come back to this exact
                    // button.
                    focusedHeaderIndex = idx
                    // Focado: fundo escuro translúcido + moldura na cor de foco
                    val drawable = GradientDrawable().apply {
                        cornerRadius = 18 * resources.displayMetrics.density
                        // 0x55212121 is a dark grey at alpha 0x55, about 33% opacity, with a 2 dp
                        // focus-colored border.
                        setColor(0x55212121)
                        setStroke((2 * resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                    }
                    button.background = drawable
                } else {
                    // Não focado: fundo escuro mais sutil + borda branca fraca
                    val drawable = GradientDrawable().apply {
                        cornerRadius = 18 * resources.displayMetrics.density
                        // The unfocused fill uses alpha 0x33, about 20%, slightly lighter than the
                        // focused one.
                        setColor(0x33212121)
                        // A 1 dp border in white at alpha 0x22, about 13% opacity.
                        setStroke((1 * resources.displayMetrics.density).toInt(), 0x22FFFFFF)
                    }
                    button.background = drawable
                }
            }
        }
    }

    // =========================================================
    // CATEGORIES
    // =========================================================

    private fun renderCategoryChips() {
        // Both the view list and the container are emptied before rebuilding, so chip indexes
        // always match category indexes afterwards.
        categoryChipViews.clear()
        // Dropping the old chips also drops their listeners; new ones are attached below for each
        // fresh chip.
        categoriesContainer.removeAllViews()

        // idx is captured by each chip's listeners, so a chip always selects its own category,
        // whichever chip was selected when it was built.
        categories.forEachIndexed { idx, category ->
            // Usa chip customizado para suportar ícone + texto/estado de bloqueio
            val chip = LayoutInflater.from(this).inflate(R.layout.view_home_category_chip, categoriesContainer, false)

            val chipText = chip.findViewById<TextView>(R.id.categoryChipText)
            val chipImage = chip.findViewById<ImageView>(R.id.categoryChipImage)
            val chipBadge = chip.findViewById<TextView>(R.id.categoryChipBadge)

            // Fallback de ícone do XXX: usa R.drawable.xxx se existir
            val fallbackIcon = if (category.key == "XXX") {
                // getIdentifier returns 0 when no drawable named "xxx" is packaged; then the chip
                // falls back to its text label.
                val id = resources.getIdentifier("xxx", "drawable", packageName)
                if (id != 0) id else null
            } else {
                null
            }
            // An image declared in the category wins over the name lookup; only XXX has a lookup
            // at all.
            val resolvedIcon = category.imageRes ?: fallbackIcon

            // Icon chips hide their text view, so updateChipSelection only recolors text on chips
            // that show a label.
            if (resolvedIcon != null) {
                chipImage.visibility = android.view.View.VISIBLE
                chipImage.setImageResource(resolvedIcon)
                chipText.visibility = android.view.View.GONE
            } else {
                chipImage.visibility = android.view.View.GONE
                chipText.visibility = android.view.View.VISIBLE
                chipText.text = category.displayName
            }

            // Click → seleciona + abre a categoria
            chip.setOnClickListener {
                // The click handler re-renders selection only when the chip changes; a click on
                // the already selected chip still navigates.
                if (selectedCategoryIndex != idx) {
                    selectedCategoryIndex = idx
                    updateChipSelection()
                }
                // Navigation happens on every click, including a repeat click on the same chip.
                navigateToCategory(category)
            }

            // Foco → seleciona visualmente
            chip.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus && selectedCategoryIndex != idx) {
                    // Focusing a chip selects it, so moving through the row with the D-pad also
                    // moves the highlight, without a click.
                    selectedCategoryIndex = idx
                    updateChipSelection()
                }
            }

            // Margins are raw pixels, not dp: the first chip has 0 left and 4 right, a middle chip
            // 4 on both sides, so neighbours sit 8 px apart and the row has no outer margin.
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // margens simples entre os chips
                setMargins(if (idx == 0) 0 else 4, 0, if (idx == categories.lastIndex) 0 else 4, 0)
            }
            // Added with its explicit params, so the inflate call above passes false to avoid
            // attaching it twice.
            categoriesContainer.addView(chip, lp)
            // Added in category order, keeping categoryChipViews[i] paired with categories[i].
            categoryChipViews.add(chip)

            // Badge de bloqueio (XXX): mostra segundos restantes enquanto bloqueado
            val isXxxChip = (category.key == "XXX")
            // With xxxLockRemainingSeconds at 30 the XXX chip shows the badge "30s"; at 0 or
            // below, and on every other chip, the badge is hidden.
            if (isXxxChip && xxxLockRemainingSeconds > 0) {
                chipBadge.text = "${xxxLockRemainingSeconds}s"
                chipBadge.visibility = android.view.View.VISIBLE
            } else {
                chipBadge.visibility = android.view.View.GONE
            }
        }

        // Applies the selected and focused backgrounds to the newly created chips.
        updateChipSelection()
    }

    /**
     * Used by the header shortcut to select a category by key rather than by position.
     */
    private fun selectCategoryByKey(key: String) {
        // indexOfFirst gives -1 for an unknown key.
        val idx = categories.indexOfFirst { it.key == key }
        // On an unknown key the current selection is kept and no chip is restyled.
        if (idx >= 0) {
            selectedCategoryIndex = idx
            updateChipSelection()
        }
    }

    /**
     * Restyles every chip from selectedCategoryIndex and its current focus state; it must run
     * after any change to that index.
     */
    private fun updateChipSelection() {
        categoryChipViews.forEachIndexed { i, chip ->
            val textView = chip.findViewById<TextView>(R.id.categoryChipText)
            val isSelected = i == selectedCategoryIndex

            chip.isSelected = isSelected
            // Icon chips still have the text view (just hidden), so the ?. only matters for
            // layouts without it.
            textView?.setTextColor(if (isSelected) Color.BLACK else Color.WHITE)

            // Só pinta com a cor primária se estiver selecionado OU em foco
            val bg = if (isSelected || chip.hasFocus()) {
                // Pill shape: the 50 dp radius is larger than half the chip height, so the ends
                // become fully round.
                GradientDrawable().apply {
                    cornerRadius = 50 * resources.displayMetrics.density
                    setColor(ColorManager.primary)
                    setStroke((2 * resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                }
            } else {
                null // usa o background XML (home_chip_default_bg)
            }
            // Unselected, unfocused chips go back to the layout drawable, so a chip that lost
            // selection drops the primary fill.
            if (bg != null) chip.background = bg
            else chip.setBackgroundResource(R.drawable.home_chip_default_bg)

            // Atualiza badge visual durante countdown (só no chip XXX)
            val badge = chip.findViewById<TextView>(R.id.categoryChipBadge)
            // categories[i] relies on the chip list having the same length and order as
            // categories, which renderCategoryChips guarantees.
            val isXxx = (categories[i].key == "XXX")
            if (isXxx && xxxLockRemainingSeconds > 0) {
                badge.visibility = android.view.View.VISIBLE
                badge.text = "${xxxLockRemainingSeconds}s"
            } else {
                badge.visibility = android.view.View.GONE
            }
        }
    }

    private fun navigateToCategory(category: HomeCategory) {
        // A key not listed here does nothing; only XXX goes through the PIN check, and its
        // activity starts only from the onSuccess callback.
        when (category.key) {
            "TV" -> startActivity(Intent(this, ChannelsActivity::class.java))
            "JOGOS" -> startActivity(Intent(this, JogosDiaActivity::class.java))
            "FILMES" -> startActivity(Intent(this, MoviesActivity::class.java))
            "SERIES" -> startActivity(Intent(this, SeriesActivity::class.java))
            "KIDS" -> startActivity(Intent(this, KidsActivity::class.java))
            "XXX" -> showPinDialog { startActivity(Intent(this, XxxActivity::class.java)) }
        }
    }

    // =========================================================
    // PIN DIALOG
    // =========================================================

    private fun showPinDialog(onSuccess: () -> Unit) {
        // With no stored username nothing is shown and onSuccess never runs.
        val username = authRepository.getUsername() ?: return

        // The PIN lookup suspends, so the dialog appears only after the remote answer.
        lifecycleScope.launch {
            try {
                // Sem PIN cadastrado → abre o diálogo em modo de criação
                cloudSyncService.userPinHas(username).let { hasPin ->
                    showPinInputDialog(!hasPin, onSuccess)
                }
            } catch (e: Exception) {
                // On failure the exception is only logged: no dialog appears and onSuccess is not
                // called.
                Log.e("HomeActivity", "showPinDialog: Erro", e)
            }
        }
    }

    /**
     * isCreating switches the texts and is passed to PinAddDigitAction, which performs either the
     * create or the check; onSuccess is only handed on to that action.
     */
    private fun showPinInputDialog(isCreating: Boolean, onSuccess: () -> Unit) {
        // Inflated with a null parent, so root layout params are dropped; the AlertDialog provides
        // the container.
        val view = layoutInflater.inflate(R.layout.dialog_golden_pin, null)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()

        // The window background is made transparent so the rounded dark drawable set by
        // applyDynamicColorsToDialog is the visible frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Cores dinâmicas usando bloco centralizado
        applyDynamicColorsToDialog(view)

        val title = view.findViewById<TextView>(R.id.dialogTitle)
        val message = view.findViewById<TextView>(R.id.dialogMessage)
        val errorMsg = view.findViewById<TextView>(R.id.errorMessage)

        // Four dots match the four-digit limit enforced in addDigit.
        val pinDots = listOf<View>(
            view.findViewById(R.id.pinDot1),
            view.findViewById(R.id.pinDot2),
            view.findViewById(R.id.pinDot3),
            view.findViewById(R.id.pinDot4)
        )

        val buttonCancel = view.findViewById<Button>(R.id.btnCancel)
        val buttonClear = view.findViewById<Button>(R.id.btnClear)

        // Nullable because the lookups return null for ids absent from the layout; nulls are
        // skipped in the styling loop below.
        val pinPadButtons = listOf<Button?>(
            view.findViewById(R.id.btn0),
            view.findViewById(R.id.btn1),
            view.findViewById(R.id.btn2),
            view.findViewById(R.id.btn3),
            view.findViewById(R.id.btn4),
            view.findViewById(R.id.btn5),
            view.findViewById(R.id.btn6),
            view.findViewById(R.id.btn7),
            view.findViewById(R.id.btn8),
            view.findViewById(R.id.btn9),
            view.findViewById(R.id.btnClear),
            view.findViewById(R.id.btnOk)
        )

        // Colors are read once when the dialog opens; the dots and pad keep these values for the
        // dialog's lifetime.
        val primary = ColorManager.primary
        val focusColor = ColorManager.focusBorder

        // The local var is captured by the nested functions below and is the only copy of the
        // typed PIN for this dialog.
        var currentPin = ""

        // The title and message differ between creating a PIN and entering the existing one.
        title.text = if (isCreating) "\uD83D\uDD12 Criar PIN XXX (4 dígitos)" else "\uD83D\uDD12 Digite seu PIN XXX"
        message.text = if (isCreating) "Configure um PIN de 4 dígitos" else "Digite seu PIN de 4 dígitos"

        // Same rule as the companion updateDots, but it reads the captured local currentPin
        // directly.
        fun updateDots() {
            pinDots.forEachIndexed { index, dot ->
                dot.setBackgroundColor(if (index < currentPin.length) primary else Color.parseColor("#FF555555"))
            }
        }

        // Acts as a backspace: removes the last digit only; on an empty PIN it does nothing and
        // leaves any error visible.
        fun clearPin() {
            if (currentPin.isNotEmpty()) {
                // With currentPin "123", dropLast(1) leaves "12", and dots 0 and 1 stay filled.
                currentPin = currentPin.dropLast(1)
                updateDots()
                errorMsg.visibility = View.GONE
            }
        }

        // Appends one digit, refreshes the dots and hides the error; the fourth digit also starts
        // the PIN action.
        fun addDigit(digit: String) {
            // Once four digits are present further presses are ignored until the PIN is cleared or
            // shortened.
            if (currentPin.length < 4) {
                currentPin += digit
                updateDots()
                errorMsg.visibility = View.GONE

                // The check runs exactly when the fourth digit lands, so no OK press is needed.
                if (currentPin.length == 4) {
                    // While the action runs, currentPin stays at four characters, so addDigit
                    // keeps ignoring presses.
                    lifecycleScope.launch {
                        // Cria ou valida o PIN; em erro mostra a mensagem e limpa os dígitos
                        val pin = Ref.ObjectRef<String>().apply { element = currentPin }
                        // The action receives the dialog, error view, dots and colors so it can
                        // dismiss, report or redraw by itself; the PIN travels in a Ref so the
                        // action can rewrite it.
                        PinAddDigitAction(this@HomeActivity, isCreating, pin, dialog, onSuccess, errorMsg, pinDots, primary).run()
                        // Copying the ref back makes whatever the action left, whether cleared or
                        // not, the dialog's new PIN state.
                        currentPin = pin.element
                    }
                }
            }
        }

        // Fundo inicial das bolinhas do PIN
        pinDots.forEach { dot ->
            val bg = GradientDrawable().apply {
                // Initial dot style: 8 dp rounded, nearly transparent fill (alpha 0x22) with a 2
                // dp focus-colored border.
                cornerRadius = 8 * resources.displayMetrics.density
                setColor(Color.parseColor("#22000000"))
                setStroke((2 * resources.displayMetrics.density).toInt(), focusColor)
            }
            dot.background = bg
        }

        // Fundo e foco dos botões do teclado
        pinPadButtons.forEach { btn ->
            if (btn != null) {
                // These backgrounds replace the ones applyDynamicColorsToDialog gave the pad
                // earlier in this method; the delayed call at the end runs that function again, so
                // its styling is the one left last.
                val bg = GradientDrawable().apply {
                    cornerRadius = 10 * resources.displayMetrics.density
                    setColor(Color.parseColor("#22000000"))
                    setStroke((2 * resources.displayMetrics.density).toInt(), focusColor)
                }
                // Each button gets its own drawable instance, which the focus listener below
                // mutates in place.
                btn.background = bg

                // Texto na cor primária
                btn.setTextColor(primary)

                // This listener replaces the one applyDynamicColorsToDialog registered; a view
                // holds only one focus listener, so whichever is set last wins.
                btn.setOnFocusChangeListener { v, hasFocus ->
                    val drawable = (v.background as? GradientDrawable)
                    // A focused key gets the primary fill and black text, and an unfocused key
                    // goes back to the dim fill and primary text.
                    if (hasFocus) {
                        // Preenche com a cor primária ao focar
                        drawable?.setColor(primary)
                        btn.setTextColor(Color.BLACK) // Texto escuro para contraste
                    } else {
                        drawable?.setColor(Color.parseColor("#22000000"))
                        btn.setTextColor(primary)
                    }
                }
            }
        }

        // These lookups assume every digit button exists in the layout; a missing id would throw
        // when setOnClickListener is called on null.
        view.findViewById<Button>(R.id.btn0).setOnClickListener { addDigit("0") }
        view.findViewById<Button>(R.id.btn1).setOnClickListener { addDigit("1") }
        view.findViewById<Button>(R.id.btn2).setOnClickListener { addDigit("2") }
        view.findViewById<Button>(R.id.btn3).setOnClickListener { addDigit("3") }
        view.findViewById<Button>(R.id.btn4).setOnClickListener { addDigit("4") }
        view.findViewById<Button>(R.id.btn5).setOnClickListener { addDigit("5") }
        view.findViewById<Button>(R.id.btn6).setOnClickListener { addDigit("6") }
        view.findViewById<Button>(R.id.btn7).setOnClickListener { addDigit("7") }
        view.findViewById<Button>(R.id.btn8).setOnClickListener { addDigit("8") }
        view.findViewById<Button>(R.id.btn9).setOnClickListener { addDigit("9") }

        // buttonClear is looked up without a null check, so the layout must contain btnClear.
        buttonClear.setOnClickListener { clearPin() }
        // Dismissing here leaves onSuccess uncalled, so the gated screen does not open.
        buttonCancel.setOnClickListener { dialog.dismiss() }

        // With currentPin empty, this paints all four dots grey before the dialog appears.
        updateDots()
        // Some window-level styling only exists once the dialog is shown, which is why the recolor
        // below runs after this call.
        dialog.show()

        // Reaplica as cores dinâmicas depois que o diálogo é exibido
        view.postDelayed({
            // After 200 ms the dialog styling runs again on the shown dialog; since it
            // re-registers text colors and focus listeners, its values replace the pad styling set
            // above.
            applyDynamicColorsToDialog(view)
        }, 200)
    }

    // =========================================================
    // CONTINUE WATCHING
    // =========================================================

    private fun setupContinueRecycler() {
        // Horizontal, non-reversed, so position 0, which holds the largest saved position, is at
        // the left.
        continueRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        continueRecyclerView.adapter = continueAdapter
        // Fixed size tells the RecyclerView that content changes do not change its own dimensions,
        // which avoids a full relayout on each notify.
        continueRecyclerView.setHasFixedSize(true)
    }

    private fun loadContinueList() {
        // The username is read once and captured by the coroutine below.
        val username = authRepository.getUsername()
        // With no logged-in user the section shows its empty text and no request is made.
        if (username == null) {
            continueEmptyTextView.visibility = View.VISIBLE
            continueRecyclerView.visibility = View.GONE
            return
        }

        // Cache primeiro
        val cached = DataCache.continueList
        // The cache is drawn at once only when the list is still empty; when items are already
        // shown, for example on onResume after onCreate, the else branch hides them behind the
        // spinner until the request returns.
        if (cached != null && continueItems.isEmpty()) {
            updateContinueListUI(cached)
        } else {
            // The spinner stays visible until the coroutine below finishes, success or not.
            continueProgressBar.visibility = View.VISIBLE
            continueRecyclerView.visibility = View.GONE
            continueEmptyTextView.visibility = View.GONE
        }

        // Runs on the main thread, so every UI change after withContext is safe to make directly.
        lifecycleScope.launch {
            // The request runs on the IO dispatcher, and the coroutine resumes on the main thread
            // with the result.
            val result = withContext(Dispatchers.IO) {
                try {
                    loadContinueResult(username)
                } catch (e: Exception) {
                    // Every exception becomes null, so a network or parse failure is handled like
                    // a missing result.
                    null
                }
            }

            // The spinner is hidden in all three outcomes below.
            continueProgressBar.visibility = View.GONE

            // A successful result replaces the shared cache before rendering, so the next cached
            // draw uses this data.
            if (result != null) {
                DataCache.setContinueData(result)
                updateContinueListUI(result)
            } else if (cached == null) {
                // Se não carregou e não tem cache, cai no empty
                continueItems.clear()
                // The list is emptied and notified only when there is neither a result nor a
                // cache, leaving the empty text.
                continueAdapter.notifyDataSetChanged()
                continueRecyclerView.visibility = View.GONE
                continueEmptyTextView.visibility = View.VISIBLE
            } else {
                // A failed refresh leaves the items already shown on screen.
                continueRecyclerView.visibility = if (continueItems.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Merges series and movies, removes duplicate IDs, sorts by saved position and then fills
     * missing backdrops in the background.
     */
    private fun updateContinueListUI(result: ContinueListResult) {
        Log.d("HomeActivity", "Continue: ${result.series.size} séries + ${result.movies.size} filmes")

        // Cleared before merging so the shared list holds only the new result.
        continueItems.clear()

        // Merge: união de series + movies
        val merged = mutableListOf<ContinueItem>()
        // Series come first, so on equal positions the series entry of a duplicate ID is the one
        // kept.
        merged.addAll(result.series)
        merged.addAll(result.movies)

        // Deduplicação: se houver duplicatas por ID, manter apenas a de maior progresso
        val uniqueMap = merged.groupBy { it.id }
        // groupBy keeps first-appearance order, and maxByOrNull returns the first of equal maxima;
        // for ID "10" as a series at 5,000 ms and a movie at 9,000 ms, only the movie survives.
        val deduplicated = uniqueMap.map { (_, items) ->
           items.maxByOrNull { it.positionMs } ?: items.first()
        }

        // Descending position: positions 9,000, 300,000 and 1,200 ms become 300,000, 9,000, 1,200,
        // so the furthest-watched item sits first.
        val sorted = deduplicated.sortedByDescending { it.positionMs }
        continueItems.addAll(sorted)

        // A full notify, since the whole list was rebuilt.
        continueAdapter.notifyDataSetChanged()

        val hasItems = continueItems.isNotEmpty()
        continueRecyclerView.visibility = if (hasItems) View.VISIBLE else View.GONE
        continueEmptyTextView.visibility = if (hasItems) View.GONE else View.VISIBLE

        // Em background, completa o backdrop via TMDB quando estiver vazio
        val tmdb = TMDBService()
        // Created once per render along with the TMDB service; no call on cw follows in this
        // method.
        val cw = ContinueWatchingService(this)
        // Only items with a null or empty backdrop start a lookup; one coroutine is launched per
        // such item.
        for (item in sorted) {
            if (item.backdropUrl.isNullOrEmpty()) {
                // Each lookup runs on the IO dispatcher and writes backdropUrl onto the same item
                // object held in continueItems, so the next bind picks it up.
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // Series first try the series detail backdrop and only fall back to an
                        // episode image for the saved season and episode.
                        if (item.isSeries) {
                            // Tenta pegar backdrop do detalhe primeiro
                            val seriesDetails = tmdb.getSeriesDetails(item.title)
                            val backdrop = seriesDetails?.backdropUrl
                            if (!backdrop.isNullOrBlank()) {
                                item.backdropUrl = backdrop
                                // Notify on the main thread after each found image; with several
                                // items this rebinds the whole list several times.
                                withContext(Dispatchers.Main) { continueAdapter.notifyDataSetChanged() }
                            } else {
                                val epPoster = tmdb.searchSeriesEpisodePoster(item.title, item.season, item.episode)
                                if (!epPoster.isNullOrBlank()) {
                                    item.backdropUrl = epPoster
                                    withContext(Dispatchers.Main) { continueAdapter.notifyDataSetChanged() }
                                }
                            }
                        } else {
                            // Movies use a single backdrop lookup by title, with false as the
                            // second argument.
                            val movieBackdrop = tmdb.getBackdrop(item.title, false)
                            if (!movieBackdrop.isNullOrBlank()) {
                                item.backdropUrl = movieBackdrop
                                withContext(Dispatchers.Main) { continueAdapter.notifyDataSetChanged() }
                            }
                        }
                    } catch (_: Exception) {
                        // Silencioso: fallback continua no imageUrl.
                    }
                }
            }
        }
    }

    /**
     * Deletes the saved progress remotely, then removes the card locally; the local list changes
     * only if the remote call did not throw.
     */
    private fun removeContinueItem(item: ContinueItem) {
        lifecycleScope.launch {
            try {
                // return@launch ends only this coroutine when no user is stored; no toast is
                // shown.
                val username = authRepository.getUsername() ?: return@launch

                // The series or movie flag picks which remote progress record is deleted, both
                // keyed by item.id.
                if (item.isSeries) {
                    cloudSyncService.deleteSeriesProgress(username, item.id)
                } else {
                    cloudSyncService.deleteMovieProgress(username, item.id)
                }

                // remove uses equals, so it drops the first matching item from the shared list.
                continueItems.remove(item)
                continueAdapter.notifyDataSetChanged()

                // When the last card is removed, the list hides and the empty text appears.
                val hasItems = continueItems.isNotEmpty()
                continueRecyclerView.visibility = if (hasItems) View.VISIBLE else View.GONE
                continueEmptyTextView.visibility = if (hasItems) View.GONE else View.VISIBLE

                Toast.makeText(this@HomeActivity, "Removido de Continue Assistindo", Toast.LENGTH_SHORT).show()

            } catch (e: Exception) {
                // A failed delete leaves the card on screen and only shows a short error toast.
                Toast.makeText(this@HomeActivity, "Erro ao remover item", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Movies play directly; series with a known season and episode play that episode; other series
     * open the detail screen.
     */
    private fun openContinueItem(item: ContinueItem) {
        val resolvedBackdropUrl = item.backdropUrl ?: item.imageUrl
        // Movie branch: it needs all three credentials to build the stream URL.
        if (!item.isSeries) {
            val server = authRepository.getServer()
            val username = authRepository.getUsername()
            val password = authRepository.getPassword()
            // A null or empty credential returns without any message.
            if (server.isNullOrEmpty() || username.isNullOrEmpty() || password.isNullOrEmpty()) return

            lifecycleScope.launch {
                // Extensão do filme no catálogo (memória ou disco); "mp4" se ele não estiver lá
                val ext = withContext(Dispatchers.IO) {
                    // When the parsed catalog is not in memory it is loaded from disk first; this
                    // runs inside the IO block.
                    if (DataCache.vodMoviesParsed == null) DataCache.loadVodFromDisk(this@HomeActivity)
                    // Matches the catalog stream ID as text against item.id; a missing catalog or
                    // missing movie gives null, and the elvis below then uses "mp4".
                    DataCache.vodMoviesParsed?.firstOrNull { it.streamId.toString() == item.id }?.containerExtension
                } ?: "mp4"
                // The path is server + /movie/<user>/<pass>/<id>.<ext>, so ID 42 with extension
                // mkv ends in /42.mkv.
                val streamUrl = "$server/movie/$username/$password/${item.id}.$ext"
                val intent = Intent(this@HomeActivity, MoviePlayerActivity::class.java)
                intent.putExtra("movie_id", item.id)
                intent.putExtra("movie_title", item.title)
                intent.putExtra("stream_url", streamUrl)
                intent.putExtra("image_url", resolvedBackdropUrl)
                // The Long position is narrowed to Int; values up to about 2.1 billion ms (roughly
                // 24.8 days) keep their value.
                intent.putExtra("start_position_ms", item.positionMs.toInt())
                startActivity(intent)
            }
        } else {
            // SÉRIES - Se tiver temporada e episódio específico, reproduzir diretamente
            val season = item.season
            val episode = item.episode

            // Both season and episode are needed to pick one episode; otherwise the else branch
            // opens the detail screen.
            if (season != null && episode != null) {
                lifecycleScope.launch {
                    try {
                        // SeriesApiService is created per click; its request runs inside the IO
                        // block below.
                        val seriesService = SeriesApiService(this@HomeActivity)
                        val server = authRepository.getServer()
                        val username = authRepository.getUsername()
                        val password = authRepository.getPassword()

                        // Only null values are rejected here; the movie branch also rejects empty
                        // strings.
                        if (server == null || username == null || password == null) {
                            Toast.makeText(this@HomeActivity, "Erro: Série indisponível ou sem episódios", Toast.LENGTH_LONG).show()
                            return@launch
                        }

                        // Obter informações da série no IO
                        val seriesInfo = withContext(Dispatchers.IO) {
                            // The series info call runs on the IO dispatcher and returns a JSON
                            // object, or null.
                            openContinueSeriesInfo(seriesService, server, username, password, item)
                        }

                        if (seriesInfo != null) {
                            // The episodes object is keyed by season number as text, so season 2
                            // is read from key "2".
                            val episodes = seriesInfo.getAsJsonObject("episodes")
                            // A missing season key gives a null array, which leads to the "season
                            // not found" toast.
                            val seasonEpisodes = episodes?.getAsJsonArray(season.toString())

                            // The nested checks pick one of three messages: no episodes, season
                            // missing, or episode missing.
                            if (episodes != null) {
                                if (seasonEpisodes != null) {
                                    // Encontrar o episódio específico
                                    var targetEpisode: JsonObject? = null
                                    var episodeIndex = -1
                                    var targetIndex = 0

                                    // Linear scan of the season array for a matching episode_num;
                                    // the first match wins.
                                    for (i in 0 until seasonEpisodes.size()) {
                                        val ep = seasonEpisodes[i].asJsonObject
                                        // An entry without episode_num counts as 0 and never
                                        // matches a real episode.
                                        val epNum = ep["episode_num"]?.asInt ?: 0
                                        // Both sides are compared as Int after converting the
                                        // saved episode.
                                        if (epNum == episode.toInt()) {
                                            targetEpisode = ep
                                            // targetIndex grows by one for each non-matching
                                            // entry, so at a match it equals i, the array position
                                            // used for next-episode lookup.
                                            episodeIndex = targetIndex
                                            break
                                        }
                                        targetIndex++
                                    }

                                    // Reproduzir episódio específico
                                    targetEpisode?.let { ep ->
                                        playSeriesEpisode(ep, item, seriesInfo, episodeIndex, seasonEpisodes, resolvedBackdropUrl)
                                    } ?: run {
                                        // Reached when no entry in the season had the saved
                                        // episode number.
                                        Toast.makeText(this@HomeActivity, "Erro: Episódio $episode não encontrado", Toast.LENGTH_LONG).show()
                                    }
                                } else {
                                    Toast.makeText(this@HomeActivity, "Erro: Temporada $season não encontrada", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(this@HomeActivity, "Erro: Série sem episódios disponíveis", Toast.LENGTH_LONG).show()
                            }
                        } else {
                            Toast.makeText(this@HomeActivity, "Erro: Série indisponível ou sem episódios", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        // Any exception from the request or JSON access ends in this toast with
                        // its message.
                        Toast.makeText(this@HomeActivity, "Erro ao abrir série: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                // Fallback: abrir tela de detalhes
                val intent = Intent(this, SeriesDetailActivityNew::class.java).apply {
                    // The fallback passes the item's ID and title, and the resolved image or ""
                    // for the cover.
                    putExtra("series_id", item.id)
                    putExtra("series_name", item.title)
                    putExtra("series_cover", resolvedBackdropUrl ?: "")
                }
                // Started directly on the main thread; no series info is fetched in this path.
                startActivity(intent)
            }
        }
    }

    /**
     * Builds the player intent for one episode and, when one exists, for the next array entry in
     * the same season.
     */
    private fun playSeriesEpisode(
        episode: JsonObject,
        continueItem: ContinueItem,
        seriesInfo: JsonObject,
        episodeIndex: Int,
        seasonEpisodes: JsonArray,
        backdropUrl: String?
    ) {
        // Any exception while reading the JSON or starting the activity is logged and shown as a
        // short toast.
        try {
            // A missing credential returns silently, with no toast.
            val server = authRepository.getServer() ?: return
            val username = authRepository.getUsername() ?: return
            val password = authRepository.getPassword() ?: return

            // An absent ID reads as "", which is rejected just below before any URL is built.
            val episodeId = episode.get("id")?.asString ?: ""
            if (episodeId.isEmpty()) {
                Toast.makeText(this, "Erro: ID do episódio inválido", Toast.LENGTH_LONG).show()
                return
            }

            // Defaults to "mp4" when the entry has no container_extension.
            val containerExt = episode.get("container_extension")?.asString ?: "mp4"

            // URL direta da série: /series/username/password/episodeId.extension
            val streamUrl = "$server/series/$username/$password/$episodeId.$containerExt"

            // The display title uses a fixed fallback when the entry has no title.
            val episodeTitle = episode.get("title")?.asString ?: "Episódio"
            val episodeNum = episode.get("episode_num")?.asInt ?: 0
            // Defaults to season 1 when the item has none, though this path is only reached with a
            // season set.
            val seasonNum = continueItem.season ?: 1
            // For title "Show", season 2, episode 5 titled "Pilot", this gives "Show - T2 E5:
            // Pilot".
            val displayTitle = "${continueItem.title} - T$seasonNum E$episodeNum: $episodeTitle"

            // Verificar se tem próximo episódio
            val nextEpisode = if (episodeIndex + 1 < seasonEpisodes.size()) {
                // The next episode is the following array entry, not episode_num + 1; the last
                // entry of a season has none, and the next season is never searched.
                seasonEpisodes[episodeIndex + 1].asJsonObject
            } else null

            // The series extras reuse the movie player, with the episode ID passed as movie_id.
            val intent = Intent(this, MoviePlayerActivity::class.java).apply {
                putExtra("movie_id", episodeId)
                putExtra("movie_title", displayTitle)
                putExtra("stream_url", streamUrl)
                putExtra("image_url", backdropUrl ?: continueItem.imageUrl)
                // Resume from the saved position, narrowed to Int as in the movie branch.
                putExtra("start_position_ms", continueItem.positionMs.toInt())
                // Passa dados extras para navegação entre episódios
                putExtra("is_series", true)
                // series_id carries the resume item ID, while movie_id above carries the episode
                // ID.
                putExtra("series_id", continueItem.id)
                putExtra("series_name", continueItem.title)
                putExtra("season_number", seasonNum)
                putExtra("episode_number", episodeNum)

                // Próximo episódio
                if (nextEpisode != null) {
                    // Fallbacks match the current episode: "" ID, 0 number, fixed title and "mp4".
                    val nextEpId = nextEpisode.get("id")?.asString ?: ""
                    val nextEpNum = nextEpisode.get("episode_num")?.asInt ?: 0
                    val nextEpTitle = nextEpisode.get("title")?.asString ?: "Próximo episódio"
                    val nextContainerExt = nextEpisode.get("container_extension")?.asString ?: "mp4"
                    // Same URL pattern as the current episode, built from the next entry's ID and
                    // extension.
                    val nextStreamUrl = "$server/series/$username/$password/$nextEpId.$nextContainerExt"

                    // The has_next_episode flag is always set, true here or false below, so the
                    // player can read it without a default.
                    putExtra("has_next_episode", true)
                    putExtra("next_episode_id", nextEpId)
                    putExtra("next_episode_number", nextEpNum)
                    putExtra("next_episode_title", nextEpTitle)
                    putExtra("next_episode_url", nextStreamUrl)
                } else {
                    // The extras have no next-episode fields in this case.
                    putExtra("has_next_episode", false)
                }
            }
            startActivity(intent)
        } catch (e: Exception) {
            // Logged with the stack trace; the toast shows only the message.
            Log.e("HomeActivity", "playSeriesEpisode: Erro", e)
            Toast.makeText(this, "Erro ao abrir player: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // =========================================================
    // LOGO/BACKGROUND BRANDING
    // =========================================================

    private fun applyBrandingFromCache() {
        // Aplica logo e background do cache IMEDIATAMENTE ao abrir a tela
        try {
            // MODE_PRIVATE preferences file shared with refreshBrandingFromServerIfNeeded.
            val prefs = getSharedPreferences(BRANDING_CACHE_PREFS, MODE_PRIVATE)
            // Null until a fetch has stored a value; null or empty leaves the layout's default
            // images.
            val logoUrl = prefs.getString(BRANDING_KEY_LOGO, null)
            val bgUrl = prefs.getString(BRANDING_KEY_BG, null)

            // Aplica logo do cache
            if (!logoUrl.isNullOrEmpty()) {
                // The image is loaded with a crossfade, and if the load fails the view shows the
                // bundled logo drawable.
                homeLogoImageView.load(logoUrl) {
                    crossfade(true)
                    // The fallback only applies when a URL was tried and failed.
                    error(R.drawable.icone_pultra)
                }
            }

            // Aplica background do cache
            if (!bgUrl.isNullOrEmpty()) {
                homeBackgroundImageView.load(bgUrl) {
                    crossfade(true)
                    error(R.drawable.fundo)
                }
            }
        } catch (e: Exception) {
            // Any preference or load error is logged as a warning; the screen keeps its default
            // images.
            Log.w("HomeActivity", "applyBrandingFromCache: Erro", e)
        }
    }

    /**
     * Runs the check inside a coroutine; when the 24 h window has passed it fetches, stores and
     * applies new branding.
     */
    private fun refreshBrandingFromServerIfNeeded() {
        // Atualiza logo/background da API APENAS se cache expirou (>24h)
        lifecycleScope.launch {
            try {
                val prefs = getSharedPreferences(BRANDING_CACHE_PREFS, MODE_PRIVATE)
                // A saved time of 0 means no successful fetch yet, which always triggers a fetch.
                val lastFetch = prefs.getLong(BRANDING_KEY_LAST_FETCH, 0L)
                // If the clock is set back, now - lastFetch turns negative and the check below
                // still counts the cache as fresh.
                val now = System.currentTimeMillis()

                // Só atualiza da API se cache estiver vazio ou expirado (>24h)
                if (lastFetch > 0 && (now - lastFetch) <= BRANDING_MAX_AGE_MS) {
                    // Fresh cache: nothing is requested, and the images applied from cache stay.
                    return@launch // Cache ainda válido, não faz requisição
                }

                // A null result returns before the save, so the old URLs and time stay and the
                // next launch tries again.
                val branding = cloudSyncService.fetchAppBranding() ?: return@launch

                // Salva no cache
                prefs.edit()
                    .putString(BRANDING_KEY_LOGO, branding.logoUrl)
                    .putString(BRANDING_KEY_BG, branding.backgroundUrl)
                    .putLong(BRANDING_KEY_LAST_FETCH, System.currentTimeMillis())
                    .apply()

                // Atualiza UI com dados novos
                if (branding.logoUrl.isNotEmpty()) {
                    // Empty URLs are still written to the cache above, but are not loaded here, so
                    // the current image stays.
                    homeLogoImageView.load(branding.logoUrl) {
                        crossfade(true)
                        error(R.drawable.icone_pultra)
                    }
                    Log.d("HomeActivity", "Logo carregada: ${branding.logoUrl}")
                }

                // The background follows the same rule as the logo: it is loaded only when the URL
                // is not empty.
                if (branding.backgroundUrl.isNotEmpty()) {
                    homeBackgroundImageView.load(branding.backgroundUrl) {
                        crossfade(true)
                        error(R.drawable.fundo)
                    }
                    Log.d("HomeActivity", "Background carregado: ${branding.backgroundUrl}")
                }

            } catch (e: Exception) {
                // Errors are logged only; the cache and the screen are left as they were.
                Log.e("HomeActivity", "refreshBrandingFromServerIfNeeded: Erro", e)
            }
        }
    }

    // =========================================================
    // CONTROLE REMOTO (D-PAD)
    // =========================================================

    /**
     * Navegação D-PAD entre header, categorias e "Continue Assistindo" (com wrap-around).
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // The focused view decides which group handles the key.
        val current = currentFocus

        // Keys that a focused view's own key listener consumes, such as DOWN on a card, never
        // reach this method.
        when (keyCode) {
            // UP cycles continue → categories → header, and wraps from the header down to the
            // continue row.
            android.view.KeyEvent.KEYCODE_DPAD_UP -> {
                // Continue -> Categories -> Header -> Continue
                if (isHeaderButton(current)) {
                    // With an empty list focusContinueAt does nothing, but true is still returned,
                    // so focus stays on the header.
                    focusContinueAt(continueFocusedIndex)
                    return true
                }
                // Returning true consumes the key, so the framework's default focus search is not
                // applied.
                if (isCategoryChip(current)) {
                    focusHeaderAt(focusedHeaderIndex)
                    return true
                }
                // This also matches a card's remove button, since isContinueCard accepts any view
                // inside a card.
                if (isContinueCard(current)) {
                    // When there are no chips, UP skips straight to the header.
                    if (categoryChipViews.isNotEmpty()) focusCategoryAt(selectedCategoryIndex)
                    else focusHeaderAt(focusedHeaderIndex)
                    return true
                }
            }

            // DOWN cycles the other way: header → categories → continue → back to the header.
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Header -> Categories -> Continue -> Header
                if (isHeaderButton(current)) {
                    // With no chips, DOWN from the header goes straight to the continue row.
                    if (categoryChipViews.isNotEmpty()) focusCategoryAt(selectedCategoryIndex)
                    else focusContinueAt(continueFocusedIndex)
                    return true
                }
                // From a chip, DOWN goes to the last focused card.
                if (isCategoryChip(current)) {
                    focusContinueAt(continueFocusedIndex)
                    return true
                }
                // On a card itself DOWN is consumed by the card's listener (it moves to the remove
                // button), so this branch runs for the remove button and sends focus to the
                // header.
                if (isContinueCard(current)) {
                    focusHeaderAt(focusedHeaderIndex)
                    return true
                }
            }

            // LEFT and RIGHT move within the current group; the focus helpers wrap the index at
            // both ends.
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (isHeaderButton(current)) {
                    // From the first button, index -1 wraps to the last one.
                    focusHeaderAt(focusedHeaderIndex - 1)
                    return true
                }
                if (isCategoryChip(current)) {
                    focusCategoryAt(selectedCategoryIndex - 1)
                    return true
                }
                // Moves one card at a time from the card holding focus.
                if (isContinueCard(current)) {
                    // Um card por vez
                    val pos = continueAdapterPosition(current)
                    // If the view has no adapter position, the last known index is reused;
                    // otherwise the target is one left, wrapping from 0 to the last card.
                    val target = if (pos == RecyclerView.NO_POSITION) continueFocusedIndex else pos - 1
                    focusContinueAt(target)
                    return true
                }
            }

            // Mirrors LEFT with +1; the last element wraps to index 0.
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (isHeaderButton(current)) {
                    focusHeaderAt(focusedHeaderIndex + 1)
                    return true
                }
                if (isCategoryChip(current)) {
                    focusCategoryAt(selectedCategoryIndex + 1)
                    return true
                }
                // Same card step as LEFT, moving one position to the right.
                if (isContinueCard(current)) {
                    // Um card por vez
                    val pos = continueAdapterPosition(current)
                    // From the last card, pos + 1 equals the size and wraps to 0 in
                    // focusContinueAt.
                    val target = if (pos == RecyclerView.NO_POSITION) continueFocusedIndex else pos + 1
                    focusContinueAt(target)
                    return true
                }
            }
        }

        // Any other key, or a focus outside the three groups, goes to the default handling.
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Compares by identity, so only the exact button views stored in the list match.
     */
    private fun isHeaderButton(v: android.view.View?): Boolean {
        return headerButtons.any { it === v }
    }

    /**
     * Identity check against the chips built by the last renderCategoryChips.
     */
    private fun isCategoryChip(v: android.view.View?): Boolean {
        return categoryChipViews.any { it === v }
    }

    /**
     * Any view inside a card's ViewHolder counts, including its remove button.
     */
    private fun isContinueCard(v: android.view.View?): Boolean {
        // NO_POSITION also covers views outside the RecyclerView.
        val pos = continueAdapterPosition(v)
        return pos != RecyclerView.NO_POSITION
    }

    /**
     * Maps a focused view to the adapter position of the card containing it.
     */
    private fun continueAdapterPosition(v: android.view.View?): Int {
        // With no focused view there is no position.
        if (v == null) return RecyclerView.NO_POSITION
        // findContainingViewHolder walks up the parents of v and returns null when v is not inside
        // this RecyclerView.
        val vh = continueRecyclerView.findContainingViewHolder(v)
        // bindingAdapterPosition can itself be NO_POSITION while an update is still pending.
        return vh?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
    }

    /**
     * Focuses the header button at a wrapped index and records it.
     */
    private fun focusHeaderAt(index: Int) {
        if (headerButtons.isEmpty()) return
        // Floor modulo keeps the index in range for negatives: with 8 buttons, -1 gives ((-1 % 8)
        // + 8) % 8 = 7 and 8 gives 0.
        val safe = ((index % headerButtons.size) + headerButtons.size) % headerButtons.size
        headerButtons[safe].requestFocus()
        focusedHeaderIndex = safe
    }

    /**
     * Moving focus to a chip also selects it, since selection here follows focus.
     */
    private fun focusCategoryAt(index: Int) {
        if (categoryChipViews.isEmpty()) return
        val safe = ((index % categoryChipViews.size) + categoryChipViews.size) % categoryChipViews.size
        categoryChipViews[safe].requestFocus()
        // The stored index is the wrapped one, so later LEFT/RIGHT steps start from a valid chip.
        selectedCategoryIndex = safe
        // Restyles every chip, because both the old and the new chip change appearance.
        updateChipSelection()
    }

    /**
     * Scrolls the wrapped card into view and focuses it once it has been laid out.
     */
    private fun focusContinueAt(index: Int) {
        // An empty list keeps focus where it is, with no scroll.
        if (continueItems.isEmpty()) return
        // Same floor modulo: with 5 cards, -1 becomes 4 and 5 becomes 0.
        val safe = ((index % continueItems.size) + continueItems.size) % continueItems.size
        continueFocusedIndex = safe

        // Scrolla até o card escolhido e foca depois do layout
        continueRecyclerView.scrollToPosition(safe)
        // The holder may not exist until the layout pass that follows scrollToPosition, so the
        // focus request is posted; if the holder is still absent the ?. skips the request.
        continueRecyclerView.post {
            continueRecyclerView.findViewHolderForAdapterPosition(safe)?.itemView?.requestFocus()
        }
    }

    // =========================================================
    // ADAPTER - CONTINUE CARDS
    // =========================================================

    inner class ContinueAdapter(
        private val items: List<ContinueItem>
    ) : RecyclerView.Adapter<ContinueAdapter.CardViewHolder>() {

        /**
         * Counts the list shared with the activity, so it always reflects continueItems.
         */
        override fun getItemCount(): Int = items.size

        /**
         * Inflates with attachToRoot false; the RecyclerView attaches the view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
            // The root of item_continue_card must be a MaterialCardView, given the cast in
            // CardViewHolder.
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_continue_card, parent, false)
            return CardViewHolder(v)
        }

        /**
         * The adapter reads the list at bind time, so backdrops filled in the background appear on
         * the next bind.
         */
        override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
            val item = items[position]
            holder.bind(item)
        }

        /**
         * An inner class, so its listeners can call openContinueItem and removeContinueItem and
         * write continueFocusedIndex on the activity.
         */
        inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * Unchecked cast: a different root type throws ClassCastException when the holder is
             * created.
             */
            private val cardView = itemView as MaterialCardView  // Card raiz com stroke nativo
            private val imageView = itemView.findViewById<ImageView>(R.id.continueCardImage)
            private val titleText = itemView.findViewById<TextView>(R.id.continueTitleText)
            private val seasonEpisodeText = itemView.findViewById<TextView>(R.id.continueSeasonEpisodeText)
            private val timeText = itemView.findViewById<TextView>(R.id.continueTimeText)
            private val progressBar = itemView.findViewById<ProgressBar>(R.id.continueProgressBar)
            private val removeButton = itemView.findViewById<TextView>(R.id.removeButton)

            // Recursos calculados uma vez por ViewHolder
            private val transparentColor = itemView.context.getColor(android.R.color.transparent)
            /**
             * 3 dp converted to pixels once per holder, e.g. 6 px at density 2.0.
             */
            private val focusStrokePx = (3f * itemView.resources.displayMetrics.density).toInt()

            /**
             * The focused state gets a border in the focus color, and the unfocused state gets
             * zero width with a transparent color.
             */
            private fun updateFocusStroke(hasFocus: Boolean) {
                if (hasFocus) {
                    cardView.strokeWidth = focusStrokePx
                    cardView.setStrokeColor(ColorManager.focusBorder)
                } else {
                    cardView.strokeWidth = 0
                    cardView.setStrokeColor(transparentColor)
                }
            }

            /**
             * Every bind sets the listeners again with the current item captured, so a recycled
             * holder never acts on the item it showed before.
             */
            fun bind(item: ContinueItem) {
                titleText.text = item.title

                // The progress color is read from ColorManager at bind time, so a color change
                // shows on the next bind.
                progressBar.progressTintList = ColorStateList.valueOf(ColorManager.primary)

                // --- SEASON + EPISODE (só séries) ---
                if (item.isSeries && item.season != null && item.episode != null) {
                    // For season 2, episode 5 this shows "T2 | E5".
                    seasonEpisodeText.text = "T${item.season} | E${item.episode}"
                    seasonEpisodeText.visibility = View.VISIBLE
                } else {
                    seasonEpisodeText.visibility = View.GONE
                }

                // --- PROGRESSO ---
                // Normaliza posição para não passar da duração
                val totalMs = item.durationMs
                // Clamps the position into 0..duration: 7,000,000 ms against a 6,000,000 ms
                // duration becomes 6,000,000, which gives 0 minutes remaining.
                val safePositionMs = item.positionMs.coerceIn(0L, totalMs)

                // An unknown duration of 0 shows an empty bar and hides the remaining-time text.
                if (totalMs > 0L) {
                    // Progress is set in thousandths of the duration: 1,800,000 of 5,400,000 ms
                    // gives 333.
                    val pct = ((safePositionMs.toDouble() / totalMs.toDouble()) * 1000).toInt()
                    progressBar.progress = pct

                    // --- TEMPO RESTANTE (min/h) ---
                    val remaining = totalMs - safePositionMs
                    // toMinutes truncates, so 5 min 59 s left shows as 5 minutes.
                    val remainingTotalMin = TimeUnit.MILLISECONDS.toMinutes(remaining)
                    val remainingHours = remainingTotalMin / 60
                    val remainingMinutes = remainingTotalMin % 60

                    // Only more than 60 minutes switches to hours: 3,600,000 ms is 60 min and
                    // shows "60m rest.", while 5,400,000 ms is 90 min and shows "1h 30m rest.".
                    timeText.text = if (remainingTotalMin > 60) {
                        "${remainingHours}h ${remainingMinutes}m rest."
                    } else {
                        "${remainingTotalMin}m rest."
                    }
                    timeText.visibility = View.VISIBLE
                } else {
                    progressBar.progress = 0
                    timeText.visibility = View.GONE
                }

                // Imagem com fallback (backdropUrl tem preferência quando existir)
                val bestUrl = when {
                    // The backdrop is preferred when it is set; imageUrl is the fallback.
                    !item.backdropUrl.isNullOrEmpty() -> item.backdropUrl
                    else -> item.imageUrl
                }
                // With no URL at all, a grey placeholder color is shown and no load is started.
                if (!bestUrl.isNullOrEmpty()) {
                    imageView.load(bestUrl) {
                        crossfade(true)
                        placeholder(android.R.color.darker_gray)
                        error(android.R.color.darker_gray)
                    }
                } else {
                    // Resets the image explicitly so a recycled holder does not keep the previous
                    // item's picture.
                    imageView.setImageResource(android.R.color.darker_gray)
                }

                // Card raiz é focusable — recebe foco e dispara onFocusChange
                itemView.isFocusable = true
                // Not focusable in touch mode, so a tap opens the item directly instead of only
                // focusing it.
                itemView.isFocusableInTouchMode = false
                // A click and a CENTER/ENTER key press both open the captured item.
                itemView.setOnClickListener { openContinueItem(item) }

                // Teclas no card: BAIXO → botão X | DPAD_CENTER/ENTER → abrir
                itemView.setOnKeyListener { _, keyCode, event ->
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                        // Only key-down events are handled; key-up events go on to normal
                        // handling.
                        when (keyCode) {
                            // Consuming DOWN here is why the activity's DOWN rule for cards only
                            // applies once focus sits on the remove button.
                            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                                // Desce para o botão X
                                removeButton.requestFocus()
                                return@setOnKeyListener true
                            }
                            // Handling CENTER and ENTER here opens the item directly, without
                            // relying on the click dispatch.
                            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
                            android.view.KeyEvent.KEYCODE_ENTER -> {
                                openContinueItem(item)
                                return@setOnKeyListener true
                            }
                        }
                    }
                    // Other keys, such as LEFT, RIGHT and UP, go on to the activity's onKeyDown.
                    false
                }

                // Botão X — remove o item
                removeButton.setOnClickListener {
                    // The captured item is removed by equality, not by position.
                    removeContinueItem(item)
                }

                // Botão X: CIMA → volta para o card
                removeButton.setOnKeyListener { _, keyCode, event ->
                    if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                        // UP goes back to the owning card, which its listener consumes; other keys
                        // on the button reach onKeyDown.
                        itemView.requestFocus()
                        true
                    } else false
                }

                // Stroke via MaterialCardView nativo
                itemView.setOnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        // Saves the position of the focused card so the activity can return focus
                        // to it when moving between rows.
                        continueFocusedIndex = bindingAdapterPosition
                    }
                    // The border follows focus whether focus came from touch, the D-pad or
                    // focusContinueAt.
                    updateFocusStroke(hasFocus)
                }

                // Estado inicial: aplica baseado no foco atual da view
                updateFocusStroke(itemView.isFocused)
            }
        }
    }

    // =========================================================
    // SISTEMA DE ATUALIZAÇÃO
    // =========================================================

    /**
     * Verifica novas versões:
     * - Compara com versão instalada (ApkDownloadService)
     * - Atualiza badge
     * - Exibe o diálogo de atualização quando houver nova versão
     */
    private fun checkForUpdates() {
        // Runs once per onCreate; the header button reopens the dialog later from the stored
        // fields.
        lifecycleScope.launch {
            try {
                // Suspends until the check finishes; an exception skips every update below.
                val updateInfo = ApkDownloadService.checkForUpdates(this@HomeActivity)

                // All four fields are replaced together, so the dialog and notifications never mix
                // values from two checks.
                updateAvailable = updateInfo.hasUpdate
                latestVersion = updateInfo.latestVersion
                downloadUrl = updateInfo.downloadUrl
                releaseNotes = updateInfo.releaseNotes

                // Atualiza badge no ícone de atualização
                val badge = findViewById<View>(R.id.updateBadge)
                // The badge is optional in the layout; without it only the dialog reports the
                // update.
                if (badge != null) {
                    if (updateAvailable) {
                        badge.visibility = View.VISIBLE
                        // The pulse animation is started on the badge; without an update it is
                        // cleared before the badge is hidden.
                        badge.startAnimation(AnimationUtils.loadAnimation(this@HomeActivity, R.anim.anim_pulse))
                    } else {
                        badge.clearAnimation()
                        badge.visibility = View.GONE
                    }
                }

                // Mostra dialog automaticamente se houver atualização
                if (updateAvailable) {
                    // Opens the dialog without user action whenever an update exists, on every
                    // screen creation.
                    showUpdateDialog()
                }
            } catch (e: Exception) {
                Log.e("HomeActivity", "checkForUpdates: Erro", e)
            }
        }
    }

    private fun showUpdateDialog() {
        // Obtém versão atual do app
        val currentVersion = try {
            // versionName can be null, and getPackageInfo can throw; both fall back to "0.0.0".
            packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.0"
        } catch (e: Exception) { "0.0.0" }

        // Inflated fresh on each call; nothing is kept between openings.
        val dialogView = layoutInflater.inflate(R.layout.dialog_golden_update, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // The transparent window background lets the rounded shape from applyDynamicColorsToDialog
        // show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Cores dinâmicas
        applyDynamicColorsToDialog(dialogView)

        // 1. Referências aos elementos do Layout
        val title = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val message = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val notes = dialogView.findViewById<TextView>(R.id.textReleaseNotes)
        val buttonCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val buttonUpdate = dialogView.findViewById<Button>(R.id.btnUpdate)

        // The same dialog either offers the update or confirms the installed version is current.
        if (updateAvailable) {
            // The title and message strings here are fixed Unicode escapes.
            title.text = "\u2B07\uFE0F Nova Versão Disponível!"

            // 2. Mensagem com Versão Atual vs Nova
            message.text = "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\n" +
                "\uD83D\uDCE6 Versão Atual: $currentVersion\n" +
                "\u2728 Nova Versão: $latestVersion\n" +
                "\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501"

            // 3. Release notes (exibe apenas se houver notas)
            if (releaseNotes.isNotEmpty()) {
                // Notes become visible only when present; with none the layout's default
                // visibility stays.
                notes.visibility = View.VISIBLE
                notes.text = "\n\uD83D\uDCDD Novidades:\n$releaseNotes"
            }

            // Made visible explicitly, since the other branch hides it.
            buttonUpdate.visibility = View.VISIBLE
            // 4. Ao clicar em Atualizar: fecha modal e inicia download com progress bar
            buttonUpdate.setOnClickListener {
                // The dialog closes before the progress dialog opens, so two dialogs are never
                // stacked.
                dialog.dismiss()
                downloadUpdate()
            }
        } else {
            // No-update state: the update button is hidden and only the version is shown.
            title.text = "\u2705 App Atualizado"
            message.text = "Você está usando a versão mais recente!\n\n\uD83D\uDCE6 Versão: $currentVersion"
            buttonUpdate.visibility = View.GONE
        }

        // Cancel only dismisses; no state changes.
        buttonCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Download com modal de progresso:
     * - Baixa o APK para o cache
     * - Permite cancelar
     * - Instala o APK ao concluir
     */
    private fun downloadUpdate() {
        // 1. Cria o Dialog imediatamente
        val dialogView = layoutInflater.inflate(R.layout.dialog_download_progress, null)
        // Not cancelable, so Back and outside taps do nothing; only the cancel button closes it.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // Transparent, but this dialog is not recolored by applyDynamicColorsToDialog.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // All four views are used with ?., so a layout missing any of them still works.
        val title = dialogView.findViewById<TextView>(R.id.downloadTitle)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.downloadProgressBar)
        val status = dialogView.findViewById<TextView>(R.id.downloadStatus)
        val cancel = dialogView.findViewById<Button>(R.id.btnCancelDownload)

        // Estado inicial
        title?.text = "\uD83D\uDD04 Atualizando App"
        // max 100 matches the whole-percent value passed by downloadApkWithProgress.
        progressBar?.max = 100
        progressBar?.progress = 0
        status?.text = "Iniciando download..."

        // A shared mutable flag: the cancel click sets it and the same object is passed to
        // downloadUpdateJob.
        val isCanceled = Ref.BooleanRef()
        // The click dismisses the dialog and sets the flag; the download itself is not stopped
        // here.
        cancel?.setOnClickListener {
            isCanceled.element = true
            dialog.dismiss()
        }

        // Shown before the job starts, so the dialog is visible during the first request.
        dialog.show()

        // 2. Lança o download em background via coroutine
        // 3. O resultado (instalar ou erro) é processado em downloadUpdateJob, de volta na MainThread
        lifecycleScope.launch {
            // Receives the flag, status view, dialog and progress bar so it can update and close
            // them.
            downloadUpdateJob(isCanceled, status, dialog, progressBar)
        }
    }

    /**
     * Baixa o APK para o cache com OkHttp (connect=30s, read=5min),
     * reportando (percentual, bytes baixados, total).
     * Retorna null se a resposta falhar ou vier sem corpo; erros de I/O são propagados.
     */
    internal fun downloadApkWithProgress(
        url: String,
        onProgress: (Int, Long, Long) -> Unit
    ): File? {
        // A separate client with a 5 minute read timeout, since a large APK can stall longer than
        // the 10 s shared client allows.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .build()

        val request = Request.Builder()
            .url(url)
            .build()

        // execute() blocks, so this method must run off the main thread.
        val response = client.newCall(request).execute()
        // A non-2xx response is logged with its code and gives null.
        if (!response.isSuccessful) {
            Log.e("HomeActivity", "Download failed: ${response.code}")
            return null
        }

        // A missing body also gives null, before any file is touched.
        val body = response.body ?: return null
        // contentLength() is -1 when the server sends no length; then no progress is reported,
        // though the download still completes.
        val total = body.contentLength()
        // Fixed name in the app cache dir; a previous update.apk is deleted so each download
        // starts from an empty file.
        val cachedFile = File(cacheDir, "update.apk").apply {
            if (exists()) delete()
        }

        val input = body.byteStream()
        // Streams are created before the try; the finally block closes both.
        val output = FileOutputStream(cachedFile)
        try {
            val buffer = ByteArray(8 * 1024)
            var read: Int
            var downloaded = 0L
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            while (input.read(buffer).also { read = it } != -1) {
                output.write(buffer, 0, read)
                downloaded += read
                if (total > 0) {
                    // Long math avoids overflow: 5,242,880 of 20,971,520 bytes gives 25. The
                    // callback runs on the calling thread after every chunk.
                    onProgress((downloaded * 100 / total).toInt(), downloaded, total)
                }
            }
            // Flushed before returning so the file is complete when the installer reads it.
            output.flush()
            return cachedFile
        } finally {
            // Closing happens on success and on error; after an I/O error the partial file stays
            // in the cache until the next download deletes it.
            input.close()
            output.close()
        }
    }

    /**
     * Instala o APK baixado chamando o instalador do Android.
     */
    internal fun installApk(apkFile: File) {
        try {
            // The authority is packageName + ".fileprovider", which must match a provider declared
            // in the manifest; otherwise getUriForFile throws.
            val apkUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                apkFile
            )

            // ACTION_VIEW with the APK MIME type hands the file to the system package installer.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // setDataAndType must be used because setting data and type separately would clear
                // each other.
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK starts the installer in its own task, and the grant flag lets it read
                // the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            startActivity(intent)
        } catch (e: Exception) {
            // Any failure, including a missing provider, is logged and shown as a long toast.
            Log.e("HomeActivity", "Erro ao instalar APK", e)
            Toast.makeText(this, "Erro ao instalar: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // =========================================================
    // SISTEMA DE NOTIFICAÇÕES
    // =========================================================

    /**
     * Verifica notificações não lidas:
     * - Busca notificações na API
     * - Se houver notificação com ID maior que o último lido, exibe badge
     */
    private fun checkUnreadNotifications() {
        // Runs on the main thread; the fetch is a suspend call and the badge is updated directly
        // after it.
        lifecycleScope.launch {
            try {
                val username = authRepository.getUsername()
                // No username or an empty one means no request and no badge change.
                if (username.isNullOrEmpty()) return@launch

                // The second argument is always 0 from this class.
                val result = NotificationService.fetchNotifications(username, 0)

                // Saved even when empty, so the dialog knows whether it has data to show at once.
                cachedNotifications = result.notifications
                val notifications = result.notifications

                // Calcula não lidas: notificações com ID maior que lastReadId
                if (notifications.isNotEmpty()) {
                    // "last_read_id" in "notification_prefs" marks everything read up to that ID;
                    // 0 when never set.
                    val prefs = getSharedPreferences("notification_prefs", MODE_PRIVATE)
                    val lastReadId = prefs.getInt("last_read_id", 0)
                    // With lastReadId 40 and IDs 38, 41 and 45, two are unread.
                    val unreadCount = notifications.count { it.id > lastReadId }

                    // Atualiza badge
                    val badge = findViewById<TextView>(R.id.notificationBadge)
                    if (badge != null) {
                        if (unreadCount > 0) {
                            // Counts above 9 show "9+", so 12 unread shows "9+" and 4 shows "4".
                            badge.text = if (unreadCount > 9) "9+" else unreadCount.toString()
                            badge.visibility = View.VISIBLE
                        } else {
                            badge.visibility = View.GONE
                        }
                    }
                }
            } catch (e: Exception) {
                // On error the badge keeps whatever it showed before.
                Log.e("HomeActivity", "checkUnreadNotifications: Erro", e)
            }
        }
    }

    /**
     * Verifica notificações periodicamente a cada 2 horas
     */
    private fun startPeriodicNotificationCheck() {
        // Tied to lifecycleScope: it keeps running while the screen is paused and stops only when
        // the activity is destroyed.
        lifecycleScope.launch {
            while (true) {
                // 7,200,000 ms = 2 h; delay suspends, so the loop holds no thread while waiting.
                delay(7200000L) // 2 horas
                // Each pass launches a new check coroutine rather than waiting for the previous
                // one.
                checkUnreadNotifications()
            }
        }
    }

    private fun showNotificationsDialog() {
        // No stored username means no dialog at all.
        val username = authRepository.getUsername() ?: return

        // The same layout also serves the detail and store dialogs.
        val dialogView = layoutInflater.inflate(R.layout.dialog_golden_notifications, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Transparent so the recolored rounded background shows.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Cores dinâmicas
        applyDynamicColorsToDialog(dialogView)

        val title = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val message = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.notificationsRecyclerView)
        val buttonClose = dialogView.findViewById<Button>(R.id.btnClose)

        title.text = "\uD83D\uDD14 Notificações"
        // The loading state is shown until either the cached list or the reload fills the dialog.
        message.text = "Carregando..."
        message.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE

        buttonClose.setOnClickListener {
            dialog.dismiss()
        }

        // Shown before filling, so the loading text is visible if there is no cache.
        dialog.show()

        // Mostra na hora a lista já buscada em background, se houver
        if (cachedNotifications.isNotEmpty()) {
            // Cached items render at once; the reload below can then replace them.
            displayNotificationsList(title, message, recyclerView, dialog, cachedNotifications)
        } else {
            message.text = "Carregando..."
            message.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        }

        // The reload always runs, even when the cache was already shown.
        lifecycleScope.launch {
            // Busca, exibe e marca como lidas (last_read_id)
            loadNotificationsForDialog(username, message, recyclerView, title, dialog)
        }
    }

    internal fun displayNotificationsList(title: TextView, message: TextView, recyclerView: RecyclerView, dialog: AlertDialog, nots: List<NotificationItem>) {
        // A copy, so the synthetic update entry is never added to cachedNotifications.
        val allNots = nots.toMutableList()

        if (updateAvailable) {
            // When an update exists a synthetic entry with ID Int.MAX_VALUE is put first; its ID
            // is above any stored last_read_id.
            allNots.add(0, NotificationItem(
                Int.MAX_VALUE,
                "Atualização Disponível",
                "Uma nova versão ($latestVersion) está disponível. Por favor, atualize seu aplicativo agora para aproveitar as novidades!",
                "Agora",
                true
            ))
        }

        // Empty after the optional update entry: the message is shown instead of the list.
        if (allNots.isEmpty()) {
            title.text = "\uD83D\uDD14 Notificações"
            message.text = "Sem notificações no momento."
            message.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            // The count includes the synthetic update entry.
            title.text = "\uD83D\uDD14 Notificações (${allNots.size})"
            message.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE

            // A new layout manager is set on every fill, replacing any previous one.
            recyclerView.layoutManager = LinearLayoutManager(this)

            // Último ID lido, para marcar as não lidas
            val prefs = getSharedPreferences("notification_prefs", MODE_PRIVATE)
            // Passed to the adapter together with the list.
            val lastReadId = prefs.getInt("last_read_id", 0)

            // Clicking the synthetic entry, or any item whose title contains "Atualização" in any
            // case, closes this dialog and opens the update dialog; other items open the detail
            // dialog.
            val adapter = NotificationsAdapter(allNots, lastReadId) { notification ->
                if (notification.id == Int.MAX_VALUE || notification.title.contains("Atualização", ignoreCase = true)) {
                    dialog.dismiss()
                    showUpdateDialog()
                } else {
                    showNotificationDetailDialog(notification)
                }
            }

            recyclerView.adapter = adapter
            // Posted so the first row exists after layout before it takes focus, which lets the
            // D-pad start at the top.
            recyclerView.post {
                recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
        }
    }

    private fun showNotificationDetailDialog(notification: NotificationItem) {
        // Reuses the notifications layout, with the list hidden and the message used for the body.
        val dialogView = layoutInflater.inflate(R.layout.dialog_golden_notifications, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Cores dinâmicas
        applyDynamicColorsToDialog(dialogView)

        val title = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val message = dialogView.findViewById<TextView>(R.id.dialogMessage)
        // Looked up as a plain View, since only its visibility changes.
        val recyclerView = dialogView.findViewById<View>(R.id.notificationsRecyclerView)
        val buttonClose = dialogView.findViewById<Button>(R.id.btnClose)

        title.text = notification.title
        message.text = notification.message
        // Left-aligned and vertically centered for a longer body text.
        message.gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
        message.visibility = View.VISIBLE
        // Hides the list so only the selected message shows.
        recyclerView.visibility = View.GONE

        buttonClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun showStoreDialog() {
        // Same reused layout, filled with fixed store text and no list.
        val dialogView = layoutInflater.inflate(R.layout.dialog_golden_notifications, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        applyDynamicColorsToDialog(dialogView)

        val title = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val message = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val buttonClose = dialogView.findViewById<Button>(R.id.btnClose)

        title.text = "\uD83C\uDFEA Loja de Apps"
        // The text contains fixed Unicode escapes.
        message.text = "Bem-vindo à Loja de Apps Exemplo!\n\nAqui você encontrará:\n\u2022 Apps recomendados\n\u2022 Ferramentas úteis\n\u2022 Jogos e entretenimento\n\n\uD83D\uDCF1 Em breve disponível!"

        buttonClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    // =========================================================
    // UTILS
    // =========================================================

    private fun enableImmersiveMode() {
        // Content is laid out behind the system bars, so the layout handles the insets itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Only the status bar is hidden; the navigation bar is left as it is.
        controller?.hide(WindowInsetsCompat.Type.statusBars())
        // A swipe shows the hidden bars briefly, after which they hide again.
        controller?.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun refreshCatalog() {
        // On the main thread; both clear calls run there before the restart.
        lifecycleScope.launch {
            try {
                Toast.makeText(this@HomeActivity, "Atualizando catálogo...", Toast.LENGTH_SHORT).show()

                // Limpa cache
                DataCache.clear()
                // The disk copy is also removed, so the preload screen must fetch the catalog
                // again.
                DataCache.clearDisk(this@HomeActivity)

                // Relança PreloadActivity para recarregar o catálogo
                val intent = Intent(this@HomeActivity, PreloadActivity::class.java)
                // CLEAR_TOP with NEW_TASK starts the preload screen at the base of the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                // finishAffinity closes this activity and the others below it in the task sharing
                // its affinity.
                finishAffinity()

            } catch (e: Exception) {
                Log.e("HomeActivity", "refreshCatalog: Erro", e)
                Toast.makeText(this@HomeActivity, "Erro ao atualizar catálogo", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // =========================
    // Clima local (display only)
    // =========================

    private fun refreshWeatherIfNeeded() {
        val now = System.currentTimeMillis()
        // Never fetched (0), or 10 minutes or more since the last attempt, triggers a fetch; 4
        // minutes after the last attempt it returns, and 11 minutes after it refetches.
        if (lastWeatherFetchMs > 0L && now - lastWeatherFetchMs < WEATHER_MIN_REFRESH_MS) return
        fetchWeatherWidget()
    }

    /**
     * Chains IP location, then the forecast, then the mapping to emoji and text, updating the card
     * at each failure point.
     */
    private fun fetchWeatherWidget() {
        // Carrega clima via localização por IP + Open-Meteo (sem permissão de localização)
        lifecycleScope.launch {
            try {
                // Set at the start, so failed attempts also count for the 10 minute throttle;
                // lifecycleScope launches immediately on the main thread, so this runs before
                // onCreate returns and the onResume check right after sees it.
                lastWeatherFetchMs = System.currentTimeMillis()

                Log.d("HomeActivity", "weather: start fetch")

                // Placeholders show while the location and forecast requests run.
                weatherCard?.visibility = android.view.View.VISIBLE
                weatherLocation?.text = "Localizando..."
                weatherTemp?.text = "--°C"
                weatherSummary?.text = ""
                weatherEmoji?.text = ""
                weatherDetails?.text = ""

                // The four sources are tried on the IO dispatcher; null means every one failed.
                val location = withContext(Dispatchers.IO) {
                    fetchWeatherLocation()
                }

                val city = location?.city
                // cleanRegionName strips "State of" / "Estado de" style prefixes so the
                // abbreviation lookup sees the bare name.
                val cleanRegion = cleanRegionName(location?.region)
                val country = location?.country
                val countryCode = location?.countryCode
                // Only Brazilian regions get a two-letter code; elsewhere the result is null and
                // the full region is used.
                val stateAbbrev = toStateAbbrev(cleanRegion, countryCode)
                // A null location turns both coordinates into NaN, which the next check catches.
                val lat = location?.lat ?: Double.NaN
                val lon = location?.lon ?: Double.NaN

                // Any missing coordinate stops here with the unavailable summary.
                if (lat.isNaN() || lon.isNaN()) {
                    weatherSummary?.text = "Clima indisponível"
                    weatherEmoji?.text = "\u274C"
                    return@launch
                }

                // Coordinates are put in with Double.toString, which uses a dot decimal in every
                // locale; the query asks only for current values, with the timezone chosen by the
                // service.
                val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon&current=temperature_2m,apparent_temperature,weather_code,cloud_cover,is_day,relative_humidity_2m,wind_speed_10m,precipitation&timezone=auto"
                val raw = withContext(Dispatchers.IO) {
                    fetchWeatherRaw(url)
                }
                if (raw.isNullOrEmpty()) {
                    weatherSummary?.text = "Clima indisponível"
                    weatherEmoji?.text = "\u26A0\uFE0F"
                    return@launch
                }

                // Invalid JSON throws here and ends in the catch block below.
                val root = JSONObject(raw)
                // A body without "current" returns silently, so the card keeps the placeholder
                // texts.
                val current = root.optJSONObject("current") ?: return@launch

                // Missing numbers become NaN or -1, which the checks below treat as absent.
                val temp = current.optDouble("temperature_2m", Double.NaN)
                val feels = current.optDouble("apparent_temperature", Double.NaN)
                // -1 has no case of its own, so it is handled by the precipitation and cloud
                // fallbacks.
                val weatherCode = current.optInt("weather_code", -1)
                val cloudCover = current.optInt("cloud_cover", -1)
                // A missing is_day counts as day.
                val isDay = current.optInt("is_day", 1) == 1
                val humidity = current.optInt("relative_humidity_2m", -1)
                val windKmh = current.optDouble("wind_speed_10m", Double.NaN)
                // Missing precipitation counts as 0, so it never triggers the rain fallbacks on
                // its own.
                val precipitation = current.optDouble("precipitation", 0.0)

                Log.d("HomeActivity", "weather raw: code=$weatherCode cloud=$cloudCover isDay=$isDay temp=$temp feels=$feels humid=$humidity wind=$windKmh precip=$precipitation")

                // The destructured pair is the emoji first, then the summary text.
                val (emoji, summaryText) = mapWeatherCodeFull(weatherCode, cloudCover, isDay, precipitation)
                // Null parts are dropped: city "Campinas", region "São Paulo" and code "BR" give
                // "Campinas · SP · BR".
                val locationText = listOfNotNull(city, stateAbbrev ?: cleanRegion, countryCode ?: country).joinToString(" · ")
                // Each detail appears only when valid; humidity outside 0..100, including the -1
                // default, is omitted.
                val details = buildList {
                    // "%.0f" rounds half up in the default locale: 27.6 becomes "Sensação 28°".
                    if (!feels.isNaN()) add("Sensação ${"%.0f".format(feels)}°")
                    if (humidity in 0..100) add("Umid. ${humidity}%")
                    if (!windKmh.isNaN()) add("Vento ${"%.0f".format(windKmh)} km/h")
                }.joinToString(" · ")

                weatherCard?.visibility = android.view.View.VISIBLE
                weatherEmoji?.text = emoji
                // String.format uses the device locale, so 23.4 shows as "23,4°C" under a
                // Portuguese locale.
                weatherTemp?.text = if (!temp.isNaN()) String.format("%.1f°C", temp) else "--°C"
                weatherSummary?.text = summaryText
                weatherDetails?.text = details
                weatherLocation?.text = locationText
                // The updated-at line is always hidden after a successful load.
                weatherUpdatedAt?.visibility = android.view.View.GONE

                Log.d("HomeActivity", "weather: ok city=$city temp=$temp code=$weatherCode summary=$summaryText")
            } catch (e: Exception) {
                Log.w("HomeActivity", "fetchWeatherWidget error", e)
                // Any failure leaves the card visible with a warning summary instead of hiding it.
                weatherCard?.visibility = android.view.View.VISIBLE
                weatherEmoji?.text = "\u26A0\uFE0F"
                weatherSummary?.text = "Clima indisponível"
            }
        }
    }

    /**
     * GET simples com o cliente HTTP compartilhado; retorna null em erro ou resposta não-2xx.
     */
    internal fun httpGet(url: String): String? {
        // Blocking GET on the shared client; callers run it on the IO dispatcher.
        return try {
            val request = Request.Builder().url(url).get().build()
            // use closes the response in every path; a non-2xx status or a missing body gives
            // null.
            sharedHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string() else null
            }
        } catch (e: Exception) {
            // Network and parse errors are logged with the URL and become null.
            Log.w("HomeActivity", "httpGet fail: $url", e)
            null
        }
    }

    /**
     * Resolve localização pública (cidade/estado/país) sem permissão de localização do Android,
     * tentando em sequência ipwho.is, ipinfo.io, ipapi.co e ip-api.com.
     */
    internal fun resolveLocation(): ResolvedLocation? {
        // 1) ipwho.is (primário)
        try {
            // Source 1 is used only when its "success" flag is true and both coordinates are
            // present.
            val rawJson = httpGet("https://ipwho.is/")
            if (!rawJson.isNullOrEmpty()) {
                val obj = JSONObject(rawJson)
                // A failed or partial answer falls through to the next source; nothing from it is
                // kept.
                if (obj.optBoolean("success", false)) {
                    val city = obj.optString("city").takeIf { it.isNotBlank() }
                    val region = obj.optString("region").takeIf { it.isNotBlank() }
                    val country = obj.optString("country").takeIf { it.isNotBlank() }
                    val countryCode = obj.optString("country_code").takeIf { it.isNotBlank() }
                    val lat = obj.optDouble("latitude", Double.NaN)
                    val lon = obj.optDouble("longitude", Double.NaN)

                    // Coordinates are required; city and region may be null in the returned value.
                    if (!lat.isNaN() && !lon.isNaN()) {
                        return ResolvedLocation(
                            city = city,
                            region = region,
                            country = country,
                            countryCode = countryCode,
                            lat = lat,
                            lon = lon
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Each source has its own try, so a parse error in one only moves on to the next.
            Log.w("HomeActivity", "resolveLocation source1 failed", e)
        }

        // 2) ipinfo.io
        try {
            // Source 2 gives coordinates as a "lat,lon" text field.
            val rawJson = httpGet("https://ipinfo.io/json")
            if (!rawJson.isNullOrEmpty()) {
                val obj = JSONObject(rawJson)
                // A blank field becomes null through takeIf.
                val loc = obj.optString("loc").takeIf { it.isNotBlank() }
                if (loc != null && loc.contains(",")) {
                    // "-23.55,-46.63" splits into two parts; anything other than exactly two parts
                    // is skipped.
                    val parts = loc.split(",")
                    if (parts.size == 2) {
                        // Any part that is not a number becomes NaN and fails the check below.
                        val lat = parts[0].toDoubleOrNull() ?: Double.NaN
                        val lon = parts[1].toDoubleOrNull() ?: Double.NaN
                        if (!lat.isNaN() && !lon.isNaN()) {
                            val city = obj.optString("city").takeIf { it.isNotBlank() }
                            val region = obj.optString("region").takeIf { it.isNotBlank() }
                            val country = obj.optString("country").takeIf { it.isNotBlank() }
                            // Both country and countryCode come from the same "country" field in
                            // this source.
                            val countryCode = obj.optString("country").takeIf { it.isNotBlank() }
                            return ResolvedLocation(
                                city = city,
                                region = region,
                                country = country,
                                countryCode = countryCode,
                                lat = lat,
                                lon = lon
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("HomeActivity", "resolveLocation source2 failed", e)
        }

        // 3) ipapi.co
        try {
            // Source 3 uses separate fields for the country name and the country code.
            val rawJson = httpGet("https://ipapi.co/json")
            if (!rawJson.isNullOrEmpty()) {
                val obj = JSONObject(rawJson)
                val city = obj.optString("city").takeIf { it.isNotBlank() }
                val region = obj.optString("region").takeIf { it.isNotBlank() }
                // "country_name" fills the name and "country" fills the code here.
                val country = obj.optString("country_name").takeIf { it.isNotBlank() }
                val countryCode = obj.optString("country").takeIf { it.isNotBlank() }
                val lat = obj.optDouble("latitude", Double.NaN)
                val lon = obj.optDouble("longitude", Double.NaN)

                if (!lat.isNaN() && !lon.isNaN()) {
                    return ResolvedLocation(
                        city = city,
                        region = region,
                        country = country,
                        countryCode = countryCode,
                        lat = lat,
                        lon = lon
                    )
                }
            }
        } catch (e: Exception) {
            Log.w("HomeActivity", "resolveLocation source3 failed", e)
        }

        // 4) ip-api.com
        try {
            // Source 4 reports success with a "status" text field.
            val rawJson = httpGet("http://ip-api.com/json")
            if (!rawJson.isNullOrEmpty()) {
                val obj = JSONObject(rawJson)
                // Only the exact value "success" is accepted.
                if (obj.optString("status") == "success") {
                    val city = obj.optString("city").takeIf { it.isNotBlank() }
                    // The region comes from "regionName" in this source.
                    val region = obj.optString("regionName").takeIf { it.isNotBlank() }
                    val country = obj.optString("country").takeIf { it.isNotBlank() }
                    val countryCode = obj.optString("countryCode").takeIf { it.isNotBlank() }
                    val lat = obj.optDouble("lat", Double.NaN)
                    val lon = obj.optDouble("lon", Double.NaN)

                    if (!lat.isNaN() && !lon.isNaN()) {
                        return ResolvedLocation(
                            city = city,
                            region = region,
                            country = country,
                            countryCode = countryCode,
                            lat = lat,
                            lon = lon
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("HomeActivity", "resolveLocation source4 failed", e)
        }

        // Reached only when all four sources failed or lacked coordinates; the caller then shows
        // the unavailable state.
        return null
    }

    /**
     * Every constructor call in resolveLocation passes finite coordinates; the text fields may be
     * null.
     */
    data class ResolvedLocation(
        val city: String?,
        val region: String?,
        val country: String?,
        val countryCode: String?,
        val lat: Double,
        val lon: Double
    )

    /**
     * Limpa o nome da região removendo prefixos como "State of" e "Estado de"
     */
    private fun cleanRegionName(region: String?): String? {
        /**
         * Null, empty or blank input gives null.
         */
        if (region.isNullOrBlank()) return null
        /**
         * Trims, strips one of the listed prefixes in either case form, and trims again: "  State
         * of São Paulo " becomes "São Paulo".
         */
        return region
            .trim()
            .removePrefix("State of ")
            .removePrefix("state of ")
            .removePrefix("Estado de ")
            .removePrefix("estado de ")
            .trim()
    }

    /**
     * Converte nome do estado brasileiro para sigla (apenas quando país é Brasil)
     */
    private fun toStateAbbrev(region: String?, countryCode: String?): String? {
        // Non-Brazilian or missing country codes return null at once; "br" matches too, since the
        // comparison ignores case.
        if (region.isNullOrBlank() || countryCode == null || !countryCode.equals("BR", ignoreCase = true)) return null
        // Matches the trimmed name exactly and case-sensitively, with both accented and plain
        // spellings; "sao paulo" in lower case gives null, and the caller then shows the full
        // region.
        return when (region.trim()) {
            "Acre" -> "AC"
            "Alagoas" -> "AL"
            "Amapa", "Amapá" -> "AP"
            "Amazonas" -> "AM"
            "Bahia" -> "BA"
            "Ceara", "Ceará" -> "CE"
            "Distrito Federal" -> "DF"
            "Espirito Santo", "Espírito Santo" -> "ES"
            "Goias", "Goiás" -> "GO"
            "Maranhao", "Maranhão" -> "MA"
            "Mato Grosso" -> "MT"
            "Mato Grosso do Sul" -> "MS"
            "Minas Gerais" -> "MG"
            "Para", "Pará" -> "PA"
            "Paraiba", "Paraíba" -> "PB"
            "Parana", "Paraná" -> "PR"
            "Pernambuco" -> "PE"
            "Piaui", "Piauí" -> "PI"
            "Rio de Janeiro" -> "RJ"
            "Rio Grande do Norte" -> "RN"
            "Rio Grande do Sul" -> "RS"
            "Rondonia", "Rondônia" -> "RO"
            "Roraima" -> "RR"
            "Santa Catarina" -> "SC"
            "Sao Paulo", "São Paulo" -> "SP"
            "Sergipe" -> "SE"
            "Tocantins" -> "TO"
            else -> null
        }
    }

    /**
     * Mapeamento de weather codes do Open-Meteo → emoji + descrição curta.
     * Códigos sem mapeamento direto usam precipitação e cobertura de nuvens.
     */
    private fun mapWeatherCodeFull(
        code: Int,
        cloudCover: Int = -1,
        isDay: Boolean = true,
        precipitation: Double = 0.0
    ): Pair<String, String> {
        // Explicit weather codes take priority; every other code, including 0-3 and the -1
        // default, goes to the precipitation and cloud fallbacks.
        return when (code) {
            45, 48 -> Pair("\uD83C\uDF2B\uFE0F", "Nevoeiro")

            51 -> Pair("\uD83C\uDF26\uFE0F", "Garoa leve")
            53 -> Pair("\uD83C\uDF26\uFE0F", "Garoa moderada")
            55 -> Pair("\uD83C\uDF27\uFE0F", "Garoa intensa")
            56, 57 -> Pair("\uFFFD\uFE0F", "Garoa gelada")

            61 -> Pair("\uD83C\uDF27\uFE0F", "Chuva leve")
            63 -> Pair("\uD83C\uDF27\uFE0F", "Chuva moderada")
            65 -> Pair("\uD83C\uDF27\uFE0F", "Chuva forte")
            66, 67 -> Pair("\uD83E\uDDCA", "Chuva gelada")

            71 -> Pair("\uD83C\uDF28\uFE0F", "Neve leve")
            73 -> Pair("\uD83C\uDF28\uFE0F", "Neve moderada")
            75 -> Pair("\u2744\uFE0F", "Neve forte")
            77 -> Pair("\u2744\uFE0F", "Grãos de neve")

            80 -> Pair("\uD83C\uDF26\uFE0F", "Pancadas leves")
            81 -> Pair("\uD83C\uDF27\uFE0F", "Pancadas moderadas")
            82 -> Pair("\u26C8\uFE0F", "Pancadas fortes")

            85 -> Pair("\uFFFD\uFE0F", "Neve com pancadas")
            86 -> Pair("\u2744\uFE0F", "Neve forte com pancadas")

            95 -> Pair("\u26C8\uFE0F", "Trovoadas")
            96, 99 -> Pair("\u26C8\uFE0F", "Trovoadas com granizo")

            else -> {
                // Unlisted codes use precipitation first: code 2 with 0.8 mm gives "Chuva", with
                // 0.2 mm "Chuva fraca".
                if (precipitation > 0.5) {
                    Pair("\uD83C\uDF27\uFE0F", "Chuva")
                } else if (precipitation > 0.0) {
                    Pair("\uFFFD\uFE0F", "Chuva fraca")
                } else if (cloudCover >= 0) {
                    // Fallback baseado em cobertura de nuvens
                    if (cloudCover >= 90) {
                        // Cloud thresholds step down at 90, 70, 50, 30 and 10 percent: 65% by day
                        // gives "Bastante nublado", 5% at night "Noite limpa".
                        Pair("\u2601\uFE0F", "Encoberto")
                    } else if (cloudCover >= 70) {
                        Pair("\u2601\uFE0F", "Nublado")
                    } else if (cloudCover >= 50) {
                        // At night the 50% and 30% bands show a cloud instead of the day symbol.
                        Pair(if (isDay) "\uD83C\uDF25\uFE0F" else "\u2601\uFE0F", "Bastante nublado")
                    } else if (cloudCover >= 30) {
                        Pair(if (isDay) "\u26C5" else "\u2601\uFE0F", "Parcialmente nublado")
                    } else if (cloudCover >= 10) {
                        // The 10-29% band changes both the symbol and the text between day and
                        // night.
                        Pair(
                            if (isDay) "\uFFFD\uFE0F" else "\uD83C\uDF19",
                            if (isDay) "Poucas nuvens" else "Noite com poucas nuvens"
                        )
                    } else {
                        Pair(
                            if (isDay) "\u2600\uFE0F" else "\uD83C\uDF19",
                            if (isDay) "Céu limpo" else "Noite limpa"
                        )
                    }
                } else {
                    // Sem cobertura de nuvens: usa os códigos 0-3
                    when (code) {
                        // Reached only when cloud cover is missing (-1) and there is no
                        // precipitation; codes 0-3 pick the text, and any other code, such as -1,
                        // gives "Clima atual".
                        0 -> Pair(
                            if (isDay) "\u2600\uFE0F" else "\uD83C\uDF19",
                            if (isDay) "Céu limpo" else "Noite limpa"
                        )
                        1 -> Pair(
                            if (isDay) "\uD83C\uDF24\uFE0F" else "\uD83C\uDF19",
                            if (isDay) "Quase limpo" else "Noite limpa"
                        )
                        2 -> Pair(if (isDay) "\u26C5" else "\u2601\uFE0F", "Parcialmente nublado")
                        // Code 3 reads "Nublado" by day and by night.
                        3 -> Pair("\u2601\uFE0F", "Nublado")
                        else -> Pair("\uD83C\uDF21\uFE0F", "Clima atual")
                    }
                }
            }
        }
    }
}
