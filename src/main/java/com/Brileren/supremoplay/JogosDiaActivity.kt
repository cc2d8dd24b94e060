/*
 * Shows the day's games in a two-column grid, with a horizontal strip of filters above it, and
 * takes a chosen game to a live TV stream. loadJogos fetches the list from JogosService in a
 * coroutine. It keeps finished games in jogosEncerrados and all others in allJogos, then rebuilds
 * leagues as three fixed filters followed by one entry per competition. Choosing a filter, by
 * click or by focus, goes through selectLeague into filterJogos, which refills the jogos list that
 * JogosAdapter reads. A click on a game passes through onJogoClicked, processarCanais and
 * navegarParaCanal, which match channel names against the cached stream JSON; abrirCanal then
 * builds the stream URL and starts LiveTvActivity.
 */
package com.Brileren.supremoplay

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import java.util.Calendar

/**
 * Focus listeners on chips, cards and dialog items drive selection and highlighting, so the screen
 * can be used with a D-pad as well as by touch.
 */
class JogosDiaActivity : AppCompatActivity() {

    data class LeagueFilterItem(
        val name: String,
        val iconUrl: String?,
        var isSelected: Boolean = false
    )

    private lateinit var jogosRecyclerView: RecyclerView
    private lateinit var leaguesRecyclerView: RecyclerView
    private lateinit var loadingSpinner: ProgressBar
    private lateinit var emptyText: TextView

    private lateinit var jogosService: JogosService
    /**
     * Non-finished games from the last load. Every filter except 'Encerrados' reads from this
     * list.
     */
    private val allJogos = mutableListOf<Jogo>()
    /**
     * The list on screen. JogosAdapter holds this same instance, so filterJogos clears and refills
     * it instead of replacing it, then notifies the adapter.
     */
    private val jogos = mutableListOf<Jogo>()
    /**
     * Shared with LeagueFilterAdapter by reference in the same way. Positions 0 to 2 are the fixed
     * filters after each successful load.
     */
    private val leagues = mutableListOf<LeagueFilterItem>()
    private lateinit var leaguesAdapter: LeagueFilterAdapter
    private var selectedLeagueIndex = 0
    private val jogosEncerrados = mutableListOf<Jogo>()

    companion object {
        private const val TAG = "JogosDiaActivity"
        private const val IMAGES_BASE_URL = "http://media.example:2052/jogos-api-novo"
        
        // Turns an image path from the API into a URL to load. Null or empty gives an empty
        // string, backslashes become slashes, and anything starting with 'http' is returned as it
        // is. Other paths are joined to IMAGES_BASE_URL. Example: '\img\liga.png' becomes
        // '/img/liga.png', loses its leading slash, and ends up as IMAGES_BASE_URL followed by
        // '/img/liga.png'.
        private fun getImageUrl(path: String?): String {
            if (path.isNullOrEmpty()) return ""
            val cleanPath = path.replace("\\", "/")
            if (cleanPath.startsWith("http")) return cleanPath
            
            // Remove a barra inicial para não duplicar barras
            val pathToUse = if (cleanPath.startsWith("/")) cleanPath.substring(1) else cleanPath
            return "$IMAGES_BASE_URL/$pathToUse"
        }
    }

    /**
     * Styles whichever of btnClose, btnConfirm and btnCancel the given dialog layout contains.
     * listOfNotNull drops the ids that findViewById did not find, so the confirmation and channel
     * dialogs can share this method.
     */
    private fun applyDynamicColorsToDialog(dialogView: View) {
        val btnClose = dialogView.findViewById<Button>(R.id.btnClose)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)

        val buttons = listOfNotNull(btnClose, btnConfirm, btnCancel)

        buttons.forEach { button ->
            // Estilo padrão 
            button.setTextColor(ColorManager.primary)
            
            // Estilo focus
            button.setOnFocusChangeListener { view, hasFocus ->
                val drawable = GradientDrawable().apply {
                    cornerRadius = 4 * resources.displayMetrics.density
                    setColor(Color.TRANSPARENT)
                }
                // A new drawable is built on every focus change. A focused button gets a primary
                // fill, the focus border and black text; an unfocused one gets a transparent
                // rounded background and primary text.
                if (hasFocus) {
                    drawable.setColor(ColorManager.primary)
                    drawable.setStroke((2 * resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                    (view as? Button)?.setTextColor(Color.BLACK)
                } else {
                    (view as? Button)?.setTextColor(ColorManager.primary)
                }
                view.background = drawable
            }
        }
        
        // Estilo do diálogo
        val dialogBg = dialogView.background as? GradientDrawable
        // Takes effect only when the dialog root's background is a GradientDrawable. Otherwise the
        // cast yields null and the border is skipped.
        dialogBg?.setStroke((2 * resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
    }
    
    /**
     * Reads ColorManager.primary when called, so the spinner takes whatever colour is current at
     * creation time.
     */
    private fun applyDynamicColors() {
        // Atualiza spinner
        loadingSpinner.indeterminateTintList = ColorStateList.valueOf(ColorManager.primary)
    }

    /**
     * Order matters. The views and jogosService must be assigned before setupRecyclerView creates
     * both adapters, and the adapters must exist before loadJogos, whose coroutine notifies
     * leaguesAdapter and jogosAdapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jogos_dia)

        jogosRecyclerView = findViewById(R.id.jogosRecyclerView)
        leaguesRecyclerView = findViewById(R.id.leaguesRecyclerView)
        loadingSpinner = findViewById(R.id.loadingSpinner)
        emptyText = findViewById(R.id.emptyText)

        jogosService = JogosService(this)

        setupRecyclerView()
        loadJogos()
        applyDynamicColors()
    }

    /**
     * Back and Escape close the screen and consume the key. Every other key gets the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Voltar ou Esc fecham a tela
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun setupRecyclerView() {
        // Setup League Filter RecyclerView (Horizontal)
        leaguesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Clicks report an adapter position; selectLeague checks it against the bounds of leagues.
        leaguesAdapter = LeagueFilterAdapter(leagues) { position ->
            selectLeague(position)
        }
        leaguesRecyclerView.adapter = leaguesAdapter

        // Setup Games RecyclerView (Grid)
        jogosRecyclerView.layoutManager = GridLayoutManager(this, 2)
        
        // Adiciona padding para evitar que os cards fiquem colados nas bordas
        jogosRecyclerView.setPadding(16, 16, 16, 16)
        
        // Add spacing decoration
        val spacing = (16 * resources.displayMetrics.density).toInt()
        
        // Every card gets the same inset on all four sides, so two neighbouring cards end up twice
        // that far apart. The value is converted from 16dp with the screen density, so at density
        // 3 it is 48 px per side and 96 px between cards.
        jogosRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.left = spacing
                outRect.right = spacing
                outRect.bottom = spacing
                outRect.top = spacing
            }
        })

        // jogosAdapter is a lateinit declared further down. It is assigned here and must exist
        // before any call to filterJogos.
        jogosAdapter = JogosAdapter(jogos) { jogo ->
            onJogoClicked(jogo)
        }
        jogosRecyclerView.adapter = jogosAdapter
    }

    /**
     * While loading, shows the spinner and hides the empty text and filter strip. Fetching and
     * rebuilding run in a coroutine tied to the activity lifecycle. On any exception the spinner
     * is hidden and an error message appears in emptyText, while the filter strip stays hidden.
     */
    private fun loadJogos() {
        loadingSpinner.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        leaguesRecyclerView.visibility = View.GONE

        lifecycleScope.launch {
            try {
                val jogosList = jogosService.getJogosDodia()
                
                // Separa jogos encerrados e outros
                val encerrados = jogosList.filter { it.status == "encerrado" }
                // The comparison is exact, with no lowercasing, so only the literal 'encerrado'
                // moves a game into jogosEncerrados.
                val outros = jogosList.filter { it.status != "encerrado" }
                
                allJogos.clear()
                allJogos.addAll(outros)
                jogosEncerrados.clear()
                jogosEncerrados.addAll(encerrados)
                
                // Extrai ligas únicas dos jogos não encerrados
                leagues.clear()
                leagues.add(LeagueFilterItem("Todos", null, true))
                leagues.add(LeagueFilterItem("Ao Vivo", null, false))
                leagues.add(LeagueFilterItem("Encerrados", null, false))
                
                // Competition chips come only from non-finished games, deduplicated and sorted by
                // name. Each chip takes its icon from the first game of that competition. Example:
                // competitions 'B', 'A', 'B' give chips 'A' and 'B' at positions 3 and 4.
                val uniqueLeagues = allJogos
                    .map { it.competicao }
                    .distinct()
                    .sorted()
                    
                uniqueLeagues.forEach { leagueName ->
                    val firstGame = allJogos.find { it.competicao == leagueName }
                    leagues.add(LeagueFilterItem(
                        leagueName, 
                        firstGame?.imgCompeticaoUrl,
                        false
                    ))
                }
                
                selectedLeagueIndex = 0
                leaguesAdapter.notifyDataSetChanged()

                // Show content
                leaguesRecyclerView.visibility = View.VISIBLE
                // Shows all non-finished games. The grid is filled only after the filter strip is
                // populated and visible.
                filterJogos("Todos")
                
                loadingSpinner.visibility = View.GONE

            } catch (e: Exception) {
                Log.e(TAG, "Erro ao carregar jogos", e)
                loadingSpinner.visibility = View.GONE
                emptyText.visibility = View.VISIBLE
                emptyText.text = "Erro ao carregar jogos"
            }
        }
    }

    /**
     * Out-of-range positions are ignored. Choosing a new chip moves the isSelected flag, redraws
     * only the old and new chips, scrolls the new chip toward the middle of the strip and filters.
     */
    private fun selectLeague(position: Int) {
        if (position < 0 || position >= leagues.size) return
        
        // This path is common because the chip focus listener calls onClick on every focus gain.
        // Returning focus to the selected chip reapplies its filter without touching any state.
        if (position == selectedLeagueIndex) {
            // Se já está selecionado, apenas filtra novamente para garantir
            filterJogos(leagues[position].name)
            return
        }

        val oldIndex = selectedLeagueIndex
        selectedLeagueIndex = position

        // Update state
        leagues.getOrNull(oldIndex)?.isSelected = false
        leagues[position].isSelected = true
        
        // Notify changes
        leaguesAdapter.notifyItemChanged(oldIndex)
        leaguesAdapter.notifyItemChanged(position)
        
        // Scroll to center item - com segurança
        (leaguesRecyclerView.layoutManager as? LinearLayoutManager)?.let { layoutManager ->
            val centerOffset = (leaguesRecyclerView.width / 2) - 100
            // The offset is half the strip width minus a fixed 100 px, measured from the strip's
            // start. On a 1920 px wide strip, the chip's left edge lands 860 px from the start.
            layoutManager.scrollToPositionWithOffset(position, centerOffset)
        }

        // Filter games
        filterJogos(leagues[position].name)
    }

    private fun filterJogos(leagueName: String) {
        jogos.clear()
        
        if (leagueName == "Todos") {
            jogos.addAll(allJogos)
        } else if (leagueName == "Ao Vivo" || leagueName == "Agora") {
            val filtered = allJogos.filter { it.status == "ao_vivo" }
            jogos.addAll(filtered)
        } else if (leagueName == "Encerrados") {
            jogos.addAll(jogosEncerrados)
        } else {
            val filtered = allJogos.filter { it.competicao == leagueName }
            jogos.addAll(filtered)
        }
        
        // A full refresh is used because the contents can change entirely between filters. When
        // nothing matched, emptyText shows a message chosen by the same names.
        jogosAdapter.notifyDataSetChanged()
        emptyText.visibility = if (jogos.isEmpty()) View.VISIBLE else View.GONE
        if (jogos.isEmpty()) {
            emptyText.text = when (leagueName) {
                "Ao Vivo", "Agora" -> "Nenhum jogo ao vivo disponível agora"
                "Encerrados" -> "Nenhum jogo encerrado encontrado para hoje"
                "Todos" -> "Nenhum jogo encontrado para hoje"
                else -> "Nenhum jogo encontrado nesta competição"
            }
        }
    }

    /**
     * Builds a cancellable dialog from dialog_golden_confirmation. Confirm dismisses the dialog
     * first and then runs onConfirm, while cancel only dismisses.
     */
    private fun showConfirmationDialog(
        title: String, 
        message: String, 
        confirmText: String, 
        cancelText: String, 
        onConfirm: () -> Unit
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_golden_confirmation, null)
        val alertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        
        // Makes the window background transparent, so what appears is the layout's own background,
        // including the border applyDynamicColorsToDialog sets on it.
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // Aplicando cores dinâmicas
        applyDynamicColorsToDialog(dialogView)
        
        val tvTitle = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val tvMessage = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val btnConfirm = dialogView.findViewById<Button>(R.id.btnConfirm)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        
        tvTitle.text = title
        tvMessage.text = message
        btnConfirm.text = confirmText
        btnCancel.text = cancelText
        
        btnConfirm.setOnClickListener {
            alertDialog.dismiss()
            onConfirm()
        }
        
        btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }
        
        alertDialog.show()
        // Focus is requested after show, once the views are attached, so a remote's OK key
        // confirms by default.
        btnConfirm.requestFocus()
    }

    /**
     * Shows items as a vertical list. Picking one dismisses the dialog and passes its index to
     * onSelected, and callers map that index back to their own list.
     */
    private fun showCustomChannelDialog(
        title: String,
        items: List<String>,
        onSelected: (Int) -> Unit
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_channel_selection, null)
        val alertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // Aplicando cores dinâmicas
        applyDynamicColorsToDialog(dialogView)
        
        val tvTitle = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val rvChannels = dialogView.findViewById<RecyclerView>(R.id.channelsRecyclerView)
        val btnClose = dialogView.findViewById<View>(R.id.btnClose)
        
        tvTitle.text = title
        
        rvChannels.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        val adapter = ChannelAdapter(items) { index ->
            alertDialog.dismiss()
            onSelected(index)
        }
        rvChannels.adapter = adapter
        
        btnClose.setOnClickListener {
            alertDialog.dismiss()
        }
        
        alertDialog.show()
        
        // Foca no primeiro item após a renderização
        rvChannels.post {
            // Posted so it runs after the list has been laid out. Before that there is no view
            // holder for position 0, and the lookup returns null and focuses nothing.
            val firstItem = rvChannels.findViewHolderForAdapterPosition(0)?.itemView
            firstItem?.requestFocus()
        }
    }

    /**
     * Binds each string to the channelName text view. The click and focus listeners are set on
     * that TextView itself, so it is the view that reacts to the D-pad.
     */
    inner class ChannelAdapter(
        private val channels: List<String>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val text: TextView = view.findViewById(R.id.channelName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog_channel, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val name = channels[position]
            holder.text.text = name
            
            holder.text.setOnClickListener {
                onClick(position)
            }
            
            holder.text.setOnFocusChangeListener { view, hasFocus ->
                holder.text.isSelected = hasFocus
                // Focus switches between a primary-coloured rounded shape with black text and the
                // default item drawable with white text. isSelected follows focus as well.
                if (hasFocus) {
                    val shape = GradientDrawable().apply {
                        cornerRadius = 8 * view.resources.displayMetrics.density
                        setColor(ColorManager.primary)
                        setStroke((2 * view.resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                    }
                    view.background = shape
                    holder.text.setTextColor(Color.BLACK)
                } else {
                    view.setBackgroundResource(R.drawable.bg_dialog_channel_item_default)
                    holder.text.setTextColor(Color.WHITE)
                }
            }
        }

        override fun getItemCount() = channels.size
    }

    /**
     * Decides whether to warn before opening channels. Finished games ask for confirmation, live
     * ones open at once, and others ask only when more than 30 minutes remain before kickoff.
     * Status is lowercased here, so 'ENCERRADO' or 'AO_VIVO' also match.
     */
    private fun onJogoClicked(jogo: Jogo) {
        val status = jogo.status.lowercase()
        
        // 1. Já terminou
        if (status == "encerrado") {
            showConfirmationDialog(
                "Jogo Encerrado",
                "Este jogo já foi finalizado.\n\nDeseja mesmo assim tentar acessar o canal?",
                "Sim, Acessar",
                "Cancelar"
            ) {
                processarCanais(jogo)
            }
            return
        }

        // 2. Já começou (Ao Vivo)
        if (status == "ao_vivo") {
            processarCanais(jogo)
            return
        }

        // 3. Ainda não começou
        val jogoTime = parseGameTime(jogo)
        if (jogoTime != null) {
            val now = Calendar.getInstance()
            val diffMillis = jogoTime.timeInMillis - now.timeInMillis
            // Counts whole minutes, truncated toward zero. A start time already past gives zero or
            // a negative value, which is not over 30, so the channels open directly.
            val diffMinutes = diffMillis / (1000 * 60)

            // Se faltar mais de 30 minutos
            if (diffMinutes > 30) {
                // Worked example: kickoff at 21:15 with the clock at 19:00 gives 135 minutes,
                // shown as '2h 15min'. At 20:50 the gap is 25 minutes and no dialog appears. At
                // 20:30 it is 45 minutes, shown as '45min'.
                val hours = diffMinutes / 60
                val mins = diffMinutes % 60
                val timeStr = if (hours > 0) "${hours}h ${mins}min" else "${mins}min"
                
                showConfirmationDialog(
                    "Ainda não começou",
                    "Este jogo está agendado para ${jogo.horario}.\nFaltam aproximadamente $timeStr para iniciar.\n\nDeseja entrar no canal agora mesmo?",
                    "Sim, Entrar",
                    "Aguardar"
                ) {
                    processarCanais(jogo)
                }
                return
            }
        }

        // 4. Se estiver perto do início (menos de 30 min) ou se deu erro na data, acessa normalmente
        processarCanais(jogo)
    }

    /**
     * Starts from the current date and time and overwrites only the parts it can read. A date in
     * neither format keeps today, and a time without ':' keeps the current hour and minute.
     * Returns null when the date or time is blank, or when a piece is not a number, since toInt
     * then throws and the catch returns null.
     */
    private fun parseGameTime(jogo: Jogo): Calendar? {
        try {
            val dateStr = jogo.dataJogo
            val timeStr = jogo.horario
            
            if (dateStr.isNullOrBlank() || timeStr.isNullOrBlank()) return null

            val cal = Calendar.getInstance()
            val dateTrimmed = dateStr.trim()
            
            // Tenta parsear data (pode vir como dd/MM/yyyy ou yyyy-MM-dd)
            if (dateTrimmed.contains("/")) {
                // dd/MM/yyyy order. Day '05' and month '03' set day 5 and month index 2. Calendar
                // months count from zero, hence the -1.
                val parts = dateTrimmed.split("/")
                if (parts.size == 3) {
                    cal.set(Calendar.DAY_OF_MONTH, parts[0].toInt())
                    cal.set(Calendar.MONTH, parts[1].toInt() - 1)
                    cal.set(Calendar.YEAR, parts[2].toInt())
                }
            } else if (dateTrimmed.contains("-")) {
                // yyyy-MM-dd order, with the same zero-based month.
                val parts = dateTrimmed.split("-")
                if (parts.size == 3) {
                    cal.set(Calendar.YEAR, parts[0].toInt())
                    cal.set(Calendar.MONTH, parts[1].toInt() - 1)
                    cal.set(Calendar.DAY_OF_MONTH, parts[2].toInt())
                }
            }

            // Tenta parsear horário (HH:mm)
            val timeParts = timeStr.trim().split(":")
            // Only the first two pieces are used, so 'HH:mm:ss' also parses. Seconds are zeroed so
            // the minute difference is not skewed by the current second.
            if (timeParts.size >= 2) {
                cal.set(Calendar.HOUR_OF_DAY, timeParts[0].toInt())
                cal.set(Calendar.MINUTE, timeParts[1].toInt())
                cal.set(Calendar.SECOND, 0)
            }
            
            return cal
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parsear data: ${jogo.dataJogo} ${jogo.horario}", e)
            return null
        }
    }

    /**
     * Splits the comma-separated channel text, trims each entry and drops blank ones. One channel
     * is opened directly, and several open a picker. Example: 'A, B ,' gives ['A', 'B'] and so the
     * picker.
     */
    private fun processarCanais(jogo: Jogo) {
        val canaisFormatadosText = jogo.canaisFormatados

        if (canaisFormatadosText.isEmpty()) {
            Toast.makeText(this, "Nenhum canal disponível", Toast.LENGTH_SHORT).show()
            return
        }

        val channels = canaisFormatadosText.split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        // Text made only of commas and spaces, such as ' , ', passes the first check but leaves no
        // channels here.
        if (channels.isEmpty()) {
            Toast.makeText(this, "Nenhum canal disponível", Toast.LENGTH_SHORT).show()
            return
        }

        if (channels.size == 1) {
            navegarParaCanal(channels[0])
        } else {
            mostrarModalEscolhaCanal(channels)
        }
    }

    /**
     * The picker index maps back into canais, whose order matches the list shown.
     */
    private fun mostrarModalEscolhaCanal(canais: List<String>) {
        showCustomChannelDialog(
            title = "Escolha o Canal",
            items = canais,
            onSelected = { which ->
                navegarParaCanal(canais[which])
            }
        )
    }

    /**
     * Removes every 'Premium', in any case, and trims, so 'Canal X Premium' is searched as 'Canal
     * X'. It then scans the cached live streams. A trimmed stream name equal to the search is an
     * exact match; one that contains it, ignoring case, is a partial match.
     */
    private fun navegarParaCanal(nomeCanalOriginal: String) {
        // Remove "Premium" (case insensitive) do nome do canal antes de buscar
        val nomeCanal = nomeCanalOriginal.replace("Premium", "", ignoreCase = true).trim()
        Log.d(TAG, "Navegando para canal: $nomeCanal (Original: $nomeCanalOriginal)")
        
        // Buscar canal na lista do cache (a cópia em disco, se a memória foi liberada)
        if (DataCache.liveStreamsJson == null) DataCache.loadLiveFromDisk(this)
        // The copy on disk is loaded only when the in-memory copy is null. If it is still null or
        // empty, nothing can be matched and a toast is shown.
        val streamsJson = DataCache.liveStreamsJson

        if (streamsJson == null || streamsJson.isEmpty()) {
            Toast.makeText(this, "Canais de TV não carregados", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            val streamsArray = JSONArray(streamsJson)
            val exactMatches = mutableListOf<JSONObject>()
            val partialMatches = mutableListOf<JSONObject>()
            
            for (i in 0 until streamsArray.length()) {
                val stream = streamsArray.getJSONObject(i)
                val streamName = stream.optString("name", "").trim()
                
                // The exact comparison is case-sensitive. A name that differs only in case lands
                // in partialMatches instead.
                if (streamName == nomeCanal) {
                    exactMatches.add(stream)
                } else if (streamName.contains(nomeCanal, ignoreCase = true)) {
                    partialMatches.add(stream)
                }
            }
            
            // Se for Disney+, apenas os que começam com "Disney+"
            if (nomeCanal == "Disney+") {
                // For this one name, exact matches are set aside. Partial hits whose names start
                // with it are sorted by name, and either the single hit is opened or all of them
                // are offered. Only when there are none does the general rule below apply.
                val disneyMatches = partialMatches.filter { 
                    it.optString("name").startsWith("Disney+", ignoreCase = true)
                }.sortedBy { it.optString("name") }
                
                if (disneyMatches.isNotEmpty()) {
                    if (disneyMatches.size == 1) {
                        abrirCanal(disneyMatches[0])
                    } else {
                        mostrarSelecaoCanaisEncontrados("Canais Disney+", disneyMatches)
                    }
                    return
                }
            }
            
            // An exact match wins, and the first one found is opened. Otherwise a single partial
            // match opens directly and several are offered in a picker titled with the searched
            // name.
            if (exactMatches.isNotEmpty()) {
                abrirCanal(exactMatches[0])
            } else if (partialMatches.isNotEmpty()) {
                if (partialMatches.size == 1) {
                    abrirCanal(partialMatches[0])
                } else {
                    mostrarSelecaoCanaisEncontrados("Canais encontrados ($nomeCanal)", partialMatches)
                }
            } else {
                Toast.makeText(this, "Canal '$nomeCanal' não encontrado na lista de canais", Toast.LENGTH_SHORT).show()
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erro ao buscar canal", e)
            Toast.makeText(this, "Erro ao buscar canal", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Lists the stream names in the order of encontrados, so the picker index selects the matching
     * JSON object.
     */
    private fun mostrarSelecaoCanaisEncontrados(titulo: String, encontrados: List<JSONObject>) {
        val nomes = encontrados.map { it.optString("name") }
        showCustomChannelDialog(
            title = titulo,
            items = nomes,
            onSelected = { which ->
                abrirCanal(encontrados[which])
            }
        )
    }

    /**
     * Builds the live stream URL as server/live/username/password/streamId.ext and passes it to
     * LiveTvActivity in the 'streamUrl' extra. A missing stream_id becomes 0 through optInt, and a
     * missing container_extension falls back to 'ts'. Example: id 123 with extension 'm3u8' ends
     * the URL in '/123.m3u8'.
     */
    private fun abrirCanal(canal: JSONObject) {
        try {
            val authRepository = AuthRepository(this)
            val serverUrl = authRepository.getServer()
            val username = authRepository.getUsername()
            val password = authRepository.getPassword()
            
            val streamId = canal.optInt("stream_id")
            val ext = canal.optString("container_extension", "ts")

            // All three stored values must be present. If any is null, a toast is shown and
            // nothing starts.
            if (serverUrl != null && username != null && password != null) {
                val streamUrl = "$serverUrl/live/$username/$password/$streamId.$ext"

                val intent = Intent(this, LiveTvActivity::class.java).apply {
                    putExtra("streamUrl", streamUrl)
                }
                startActivity(intent)
                Log.d(TAG, "Abrindo canal: ${canal.optString("name")} - $streamId.$ext")
            } else {
                Toast.makeText(this, "Credenciais de login não encontradas", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao abrir canal", e)
            Toast.makeText(this, "Erro ao abrir canal", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Renders the filter chips from the shared leagues list. Each bind reads isSelected again, so
     * changes show after the notify calls in selectLeague.
     */
    inner class LeagueFilterAdapter(
        private val items: List<LeagueFilterItem>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<LeagueFilterAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: View = view
            val icon: ImageView = view.findViewById(R.id.leagueIcon)
            val name: TextView = view.findViewById(R.id.leagueName)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_league_filter, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // Configurar nome
            holder.name.text = item.name
            
            // Configurar seleção
            holder.container.isSelected = item.isSelected
            // Clears any background tint, so the chip's look comes from its background drawable
            // and the isSelected state set just above. The text colour marks the chosen chip.
            holder.container.backgroundTintList = null
            
            if (item.isSelected) {
                holder.name.setTextColor(ColorManager.primary)
            } else {
                holder.name.setTextColor(Color.WHITE)
            }

            // Configurar ícone (Otimização: esconder se não houver URL para não ocupar espaço)
            if (!item.iconUrl.isNullOrEmpty()) {
                // Only competition chips carry an icon URL. The fixed filters have none, so their
                // icon is hidden and takes no space.
                holder.icon.visibility = View.VISIBLE
                val fullUrl = getImageUrl(item.iconUrl)
                holder.icon.load(fullUrl) {
                    placeholder(android.R.drawable.ic_menu_gallery)
                    error(android.R.drawable.ic_menu_gallery)
                }
            } else {
                holder.icon.visibility = View.GONE
            }

            // Comportamento de Foco: Selecionar e Rolar
            holder.container.setOnClickListener { onClick(position) }
            
            // Focusing a chip also selects it, so moving along the strip with a D-pad filters the
            // grid at every step. bindingAdapterPosition is read when focus arrives, and
            // NO_POSITION is skipped for a holder no longer bound.
            holder.container.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    holder.container.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start()
                    // IMPORTANTE: Seleciona o item ao focar para ativar o filtro
                    val currentPosition = holder.bindingAdapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        onClick(currentPosition)
                    }
                } else {
                    holder.container.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start()
                }
            }
        }

        override fun getItemCount() = items.size
    }

    /**
     * Assigned in setupRecyclerView, and filterJogos notifies it.
     */
    private lateinit var jogosAdapter: JogosAdapter

    /**
     * Binds each game to a card: competition header, status badge, both teams with logos, score or
     * 'VS', and a channel line. All images go through getImageUrl and Coil, with the gallery icon
     * shown while loading and on error.
     */
    inner class JogosAdapter(
        private val jogos: List<Jogo>,
        private val onClick: (Jogo) -> Unit
    ) : RecyclerView.Adapter<JogosAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val card: View = view.findViewById(R.id.jogoCard)
            
            // League Header
            val leagueIcon: ImageView = view.findViewById(R.id.leagueIcon)
            val leagueName: TextView = view.findViewById(R.id.leagueName)
            val statusBadge: TextView = view.findViewById(R.id.statusBadge)
            
            // Match Content
            val team1Logo: ImageView = view.findViewById(R.id.team1Logo)
            val team1Name: TextView = view.findViewById(R.id.team1Name)
            val team2Logo: ImageView = view.findViewById(R.id.team2Logo)
            val team2Name: TextView = view.findViewById(R.id.team2Name)
            val vsText: TextView = view.findViewById(R.id.vsText)
            val vsLabel: TextView = view.findViewById(R.id.vsLabel)
            
            // Channel Info
            val channelIcon: ImageView = view.findViewById(R.id.channelIcon)
            val channelText: TextView = view.findViewById(R.id.channelText)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_jogo, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val jogo = jogos[position]
            
            // League Header
            holder.leagueName.text = jogo.competicao
            val leagueIconUrl = getImageUrl(jogo.imgCompeticaoUrl)
            holder.leagueIcon.load(leagueIconUrl) {
                placeholder(android.R.drawable.ic_menu_gallery)
                error(android.R.drawable.ic_menu_gallery)
            }
            
            // Status Badge
            when (jogo.status.lowercase()) {
                "ao_vivo" -> {
                    // Status is lowercased, so 'AO_VIVO' also shows as live. Any status other than
                    // live or finished shows the kickoff time instead.
                    holder.statusBadge.text = "AO VIVO"
                    holder.statusBadge.setTextColor(holder.itemView.context.getColor(R.color.status_live_text))
                    holder.statusBadge.backgroundTintList = ColorStateList.valueOf(holder.itemView.context.getColor(R.color.status_live_bg))
                }
                "encerrado" -> {
                    holder.statusBadge.text = "ENCERRADO"
                    holder.statusBadge.setTextColor(holder.itemView.context.getColor(R.color.status_finished_text))
                    holder.statusBadge.backgroundTintList = ColorStateList.valueOf(holder.itemView.context.getColor(R.color.status_finished_bg))
                }
                else -> {
                    holder.statusBadge.text = jogo.horario
                    holder.statusBadge.setTextColor(holder.itemView.context.getColor(R.color.text_secondary))
                    // Alpha 0x1A out of 0xFF is about 10% opacity, over white.
                    holder.statusBadge.backgroundTintList = ColorStateList.valueOf(0x1AFFFFFF) // Translucent white
                }
            }
            
            // Team 1
            holder.team1Name.text = jogo.time1
            holder.team1Logo.load(getImageUrl(jogo.imgTime1Url)) {
                placeholder(android.R.drawable.ic_menu_gallery)
                error(android.R.drawable.ic_menu_gallery)
            }
            
            // Team 2
            holder.team2Name.text = jogo.time2
            holder.team2Logo.load(getImageUrl(jogo.imgTime2Url)) {
                placeholder(android.R.drawable.ic_menu_gallery)
                error(android.R.drawable.ic_menu_gallery)
            }

            // Middle Section: VS vs Score
            val isFinished = jogo.status.lowercase() == "encerrado"
            // The score replaces 'VS' only for finished games with both scores present. Because
            // holders are recycled, each branch sets text size, colour and label visibility again.
            // Otherwise a card could keep the styling of the previous game.
            if (isFinished && !jogo.placarTime1.isNullOrEmpty() && !jogo.placarTime2.isNullOrEmpty()) {
                holder.vsText.text = "${jogo.placarTime1} - ${jogo.placarTime2}"
                holder.vsText.textSize = 18f
                holder.vsText.setTextColor(holder.itemView.context.getColor(R.color.white))
                holder.vsLabel.visibility = View.GONE
            } else {
                holder.vsText.text = "VS"
                holder.vsText.textSize = 14f
                holder.vsText.setTextColor(holder.itemView.context.getColor(R.color.text_secondary))
                
                // Mostra o rótulo apenas para jogos agendados ou adiados
                holder.vsLabel.visibility = if (jogo.status.lowercase() == "agendado" || jogo.status.lowercase() == "adiado") View.VISIBLE else View.GONE
            }
            
            // Channel Info
            val canaisFormatados = jogo.canaisFormatados
            // An empty channel text shows 'Sem transmissão'. processarCanais shows a toast for the
            // same case when the card is clicked.
            holder.channelText.text = if (canaisFormatados.isEmpty()) "Sem transmissão" else canaisFormatados
            
            val imgCanal = jogo.imgCanalUrl
            // Both branches set the colour filter, because a recycled holder may still carry the
            // tint or the loaded logo from another game.
            if (!imgCanal.isNullOrEmpty()) {
                holder.channelIcon.load(getImageUrl(jogo.imgCanalUrl))
                holder.channelIcon.colorFilter = null
            } else {
                holder.channelIcon.setImageResource(android.R.drawable.ic_menu_slideshow)
                holder.channelIcon.setColorFilter(holder.itemView.context.getColor(R.color.text_secondary))
            }
            
            // Click Listener
            holder.card.setOnClickListener { onClick(jogo) }
            
            // Focus Animation & Golden Border
            holder.card.setOnFocusChangeListener { view, hasFocus ->
                holder.card.isSelected = hasFocus
                // Focus scales the card to 105% over 200 ms and swaps in a rounded dark shape with
                // a 3dp focus border. Losing focus scales it back and restores the default
                // drawable.
                holder.card.animate().scaleX(if (hasFocus) 1.05f else 1.0f).scaleY(if (hasFocus) 1.05f else 1.0f).setDuration(200).start()
                if (hasFocus) {
                    val shape = GradientDrawable().apply {
                        cornerRadius = 12 * view.resources.displayMetrics.density
                        setColor(0xFF1A1A2E.toInt()) // Dark fill
                        setStroke((3 * view.resources.displayMetrics.density).toInt(), ColorManager.focusBorder)
                    }
                    view.background = shape
                } else {
                    view.setBackgroundResource(R.drawable.bg_jogo_card_default)
                }
            }
        }

        override fun getItemCount() = jogos.size
    }
}
