/*
 * Robolectric tests drive ChannelsActivity on a landscape 960x540dp screen after loginDemo.
 * Category and channel rows are found by the first visible text of each RecyclerView child. Each
 * test opens the activity and waits until the wanted rows or texts appear. It then clicks rows or
 * presses Back and checks the channel list, the programme texts, the guide grid, the player's
 * current URI (read by reflection), the info overlay and the exit dialog. Rows only exist once
 * RecyclerView has laid them out, so checks after a category change first wait for the new rows.
 */
package com.Brileren.supremoplay

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration

/** Live TV (ChannelsActivity) logged in as demo, on the stand-in's live categories, guide and streams. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class ChannelsActivityTest {
    /**
     * Player URIs are compared against this base plus the stream id, e.g. stream 502 must play
     * "$live/502.ts".
     */
    private val live = "http://panel1.example:8080/live/demo/demo123"

    @Before fun setUp() = loginDemo()

    /**
     * Collects visible text depth first, in child order. A view that is not shown (itself or
     * through an ancestor) gives nothing, a TextView gives its text, and a ViewGroup joins its
     * children's lists. A channel row therefore yields name then programme.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Looks only at the RecyclerView's current children, not its adapter items, so it returns null
     * for rows not yet laid out or off screen. It matches on an exact, whole first text.
     */
    private fun row(a: ChannelsActivity, list: Int, text: String): View? {
        val rv = a.findViewById<RecyclerView>(list)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { texts(it).firstOrNull() == text }
    }

    /** The channel row's texts: name, then the programme on now (or the no-programme text). */
    private fun channel(a: ChannelsActivity, name: String) = row(a, R.id.channelsRecyclerView, name)?.let { texts(it) } ?: emptyList()

    /**
     * Reads the private field "player" by reflection, so renaming that field makes
     * getDeclaredField throw. A null player or no current media item gives null.
     */
    private fun playing(a: ChannelsActivity): String? {
        val field = ChannelsActivity::class.java.getDeclaredField("player").apply { isAccessible = true }
        return (field.get(a) as ExoPlayer?)?.currentMediaItem?.localConfiguration?.uri?.toString()
    }

    private fun open(intent: Intent? = null): ChannelsActivity {
        // setup() takes the activity through create, start and resume with the optional intent.
        // The wait requires both the Variedades category and the Arena Sports 1 channel, so
        // categories and the first category's channels have both loaded.
        val a = Robolectric.buildActivity(ChannelsActivity::class.java, intent).setup().get()
        idleUntil { row(a, R.id.categoriesRecyclerView, "Variedades") != null && row(a, R.id.channelsRecyclerView, "Arena Sports 1") != null }
        return a
    }

    @Test fun categoriesChannelsNowNextAndTheGuideGrid() {
        val a = open()
        val noProgram = a.getString(R.string.osd_no_program)
        // getOrElse(1) turns a row with no second text, or a missing row (empty list), into
        // noProgram, so the wait lasts until a real programme title is shown.
        idleUntil { channel(a, "Arena Sports 1").getOrElse(1) { noProgram } != noProgram }
        assertTrue(texts(a.findViewById(R.id.epgTimeHeader))[0].startsWith(a.getString(R.string.timeline_label_programming)))
        val guide = texts(a.findViewById(R.id.epgTimelineRecyclerView))
        // The grid must show the three channels and the same title the Arena Sports 1 row shows as
        // on now.
        assertTrue(guide.containsAll(listOf("Arena Sports 1", "Arena Sports 2", "Canal Gol", channel(a, "Arena Sports 1")[1])))

        // Another category: the channels sharing one guide id both get programmes, the one without guide data says so.
        row(a, R.id.categoriesRecyclerView, "Variedades")!!.performClick()
        idleUntil { row(a, R.id.channelsRecyclerView, "Canal Livre") != null }
        // Both channels that share one guide id need a title before the equality check below, or
        // it could compare a title against noProgram.
        idleUntil { listOf("Rede Norte", "Rede Norte HD").all { channel(a, it).getOrElse(1) { noProgram } != noProgram } }
        assertEquals(channel(a, "Rede Norte")[1], channel(a, "Rede Norte HD")[1])
        assertEquals(listOf("Canal Livre", noProgram), channel(a, "Canal Livre"))
        // After the switch, the first category's channel is no longer in the list.
        assertFalse(row(a, R.id.channelsRecyclerView, "Arena Sports 1") != null)
    }

    @Test fun clickingChannelsPlaysThemWithTheirGuideInTheOverlay() {
        val a = open()
        row(a, R.id.channelsRecyclerView, "Arena Sports 2")!!.performClick()
        // Checked straight after the click, with no wait.
        assertEquals("$live/502.ts", playing(a))
        val osd = { texts(a.findViewById(R.id.infoOsdContainer)) }
        // The overlay's second text gains the now label only once the guide reaches it; its first
        // text is the channel name.
        idleUntil { osd().getOrNull(1)?.startsWith(a.getString(R.string.osd_now_label)) == true }
        assertEquals("Arena Sports 2", osd()[0])

        row(a, R.id.categoriesRecyclerView, "Notícias")!!.performClick()
        idleUntil { row(a, R.id.channelsRecyclerView, "Jornal 24") != null }
        row(a, R.id.channelsRecyclerView, "Jornal 24")!!.performClick()
        assertEquals("$live/505.ts", playing(a))
        // Waits on the name and the label together, since the overlay still shows the previous
        // channel until it refreshes.
        idleUntil { osd().firstOrNull() == "Jornal 24" && osd()[1].startsWith(a.getString(R.string.osd_now_label)) }

        // The overlay hides after a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // idleFor moved the main looper clock 6 seconds and ran the delayed tasks. The hidden
        // overlay now yields no text through texts().
        assertTrue(osd().isEmpty())
    }

    @Test fun aSearchResultOpensOnItsCategoryAndChannel() {
        // The activity reads these two extras. Stream 508 in category 4 must start playing, with
        // that category's list shown.
        val intent = Intent(RuntimeEnvironment.getApplication(), ChannelsActivity::class.java)
            .putExtra("open_channel_id", "508").putExtra("open_channel_category", "4")
        val a = Robolectric.buildActivity(ChannelsActivity::class.java, intent).setup().get()
        // Waits on playback rather than calling open(), whose wait needs Arena Sports 1, a channel
        // this category does not list.
        idleUntil { playing(a) != null }
        assertEquals("$live/508.ts", playing(a))
        idleUntil { row(a, R.id.channelsRecyclerView, "Rede Norte HD") != null }
        assertTrue(row(a, R.id.channelsRecyclerView, "Arena Sports 1") == null)
    }

    @Test fun backAsksAndLeavesOnlyOnConfirm() {
        val a = open()
        a.onBackPressedDispatcher.onBackPressed()
        // getLatestDialog is the dialog this Back press just showed. Cancel must dismiss it and
        // keep the activity running.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogCancelButton).performClick()
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        // The second Back shows a fresh dialog, which is read again before its message is checked.
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(a.getString(R.string.live_exit_message), dialog.findViewById<TextView>(R.id.dialogMessage).text.toString())
        dialog.findViewById<View>(R.id.dialogConfirmButton).performClick()
        assertTrue(a.isFinishing)
    }
}
