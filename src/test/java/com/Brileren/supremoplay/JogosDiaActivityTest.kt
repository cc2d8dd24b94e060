package com.Brileren.supremoplay

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration

/** Games of the day (JogosDiaActivity) on the stand-in's feed, with the live list the preload keeps, logged in as demo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class JogosDiaActivityTest {
    private val live = "http://panel1.example:8080/live/demo/demo123"

    @Before fun setUp() {
        loginDemo()
        val app = RuntimeEnvironment.getApplication()
        // As the preload leaves it: the panel's live lists in DataCache and on disk.
        val api = "http://panel1.example:8080/player_api.php?username=demo&password=demo123&action="
        val streams = URL(api + "get_live_streams").readText()
        val categories = URL(api + "get_live_categories").readText()
        DataCache.setLiveData(streams, categories)
        DataCache.saveLiveToDisk(app, streams, categories)
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun items(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    /** Each shown game as "team1 badge". */
    private fun games(a: JogosDiaActivity) = items(a.findViewById(R.id.jogosRecyclerView)).map {
        it.findViewById<TextView>(R.id.team1Name).text.toString() + " " + it.findViewById<TextView>(R.id.statusBadge).text
    }

    private fun open(): JogosDiaActivity {
        val a = Robolectric.buildActivity(JogosDiaActivity::class.java).setup().get()
        idleUntil { games(a).isNotEmpty() }
        return a
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** As on the TV: the D-pad focuses a filter chip, which selects it. */
    private fun filter(a: JogosDiaActivity, name: String) {
        items(a.findViewById(R.id.leaguesRecyclerView)).first { texts(it).contains(name) }.requestFocus()
        idle()
    }

    private fun pick(a: JogosDiaActivity, team1: String) {
        val card = items(a.findViewById(R.id.jogosRecyclerView)).first { it.findViewById<TextView>(R.id.team1Name).text == team1 }
        card.requestFocus()
        card.performClick()
        idle()
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** A game far from its start asks first (not near midnight, when the stand-in's kick-offs bunch up): confirm. */
    private fun confirmIfAsked() {
        dialog()?.findViewById<View>(R.id.btnConfirm)?.performClick()
        idle()
    }

    @Test fun todaysGamesWithBadgesAndEachFilter() {
        val a = open()
        val time = { team: String -> games(a).first { it.startsWith(team) }.substringAfterLast(' ') }
        assertEquals(listOf("Leões do Vale AO VIVO", "Trovão EC ${time("Trovão EC")}", "Vila Alta ${time("Vila Alta")}"), games(a))
        assertTrue(time("Vila Alta").matches(Regex("\\d\\d:\\d\\d")))
        filter(a, "Ao Vivo")
        assertEquals(listOf("Leões do Vale AO VIVO"), games(a))
        filter(a, "Encerrados")
        assertEquals(listOf("Maré Azul ENCERRADO"), games(a))
        filter(a, "Liga Norte")
        assertEquals(listOf("Leões do Vale AO VIVO", "Trovão EC ${time("Trovão EC")}"), games(a))
    }

    @Test fun pickingAGameOpensItsChannel() {
        val a = open()
        // One channel: straight to LiveTvActivity, which plays it.
        pick(a, "Leões do Vale")
        val started = shadowOf(a).nextStartedActivity
        assertEquals(LiveTvActivity::class.java.name, started.component!!.className)
        assertEquals("$live/501.ts", started.getStringExtra("streamUrl"))
        val tv = Robolectric.buildActivity(LiveTvActivity::class.java, started).setup().get()
        val player = LiveTvActivity::class.java.getDeclaredField("player").apply { isAccessible = true }.get(tv) as ExoPlayer
        assertEquals("$live/501.ts", player.currentMediaItem!!.localConfiguration!!.uri.toString())

        // Three channels: the choice, and the chosen one plays.
        pick(a, "Trovão EC")
        confirmIfAsked()
        val choice = dialog()!!.findViewById<RecyclerView>(R.id.channelsRecyclerView)
        assertEquals(listOf("Canal Gol", "Rede Norte", "Arena Sports 2"), items(choice).map { (it as TextView).text.toString() })
        items(choice)[1].performClick()
        idle()
        assertEquals("$live/504.ts", shadowOf(a).nextStartedActivity.getStringExtra("streamUrl"))

        // A channel the panel lacks.
        pick(a, "Vila Alta")
        confirmIfAsked()
        assertEquals("Canal 'TV Serra' não encontrado na lista de canais", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun aFinishedGameAsksFirst() {
        val a = open()
        filter(a, "Encerrados")
        pick(a, "Maré Azul")
        assertEquals("Jogo Encerrado", dialog()!!.findViewById<TextView>(R.id.dialogTitle).text.toString())
        dialog()!!.findViewById<View>(R.id.btnConfirm).performClick()
        idle()
        assertEquals(2, items(dialog()!!.findViewById(R.id.channelsRecyclerView)).size)
    }

    @Test fun channelsAreFoundAfterTheMemoryCopyWasTrimmed() {
        val a = open()
        DataCache.trimMemory()
        pick(a, "Leões do Vale")
        assertEquals("$live/501.ts", shadowOf(a).nextStartedActivity.getStringExtra("streamUrl"))
    }
}
