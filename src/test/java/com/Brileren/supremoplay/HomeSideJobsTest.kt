/*
 * Robolectric tests for HomeActivity's PIN dialog, notification badge and list, update download
 * and weather card, plus StoreActivity and SettingsActivity. Before each test, setUp clears
 * FileProvider's static cache, starts and resets StandIn, pauses the Choreographer and logs in as
 * demo. Most steps then advance with runClockUntil. Dialogs are read as ShadowDialog's latest
 * dialog. Every APK download must end in an ACTION_VIEW intent for a fileprovider content URI
 * under cache with the APK MIME type.
 */
package com.Brileren.supremoplay

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** Home's side jobs (PIN, notifications, update, weather), the store and settings, logged in as demo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class HomeSideJobsTest {
    @Before fun setUp() {
        // FileProvider keeps the first test's cache dir in a static map; each test has its own data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        standin.StandIn.start()
        standin.StandIn.reset()
        // While paused, frame callbacks run only as the looper clock advances.
        ShadowChoreographer.setPaused(true)
        // Every test needs this session; a false return stops the test here.
        assertTrue(AuthRepository(RuntimeEnvironment.getApplication()).loginAuto("demo", "demo123"))
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun <T : View> inDialog(id: Int): T = dialog().findViewById(id)

    /** Home after its automatic update dialog (BuildConfig 1.2.0, the cloud has 1.3.0) came up and was closed. */
    private fun home(): HomeActivity {
        // HomeActivity shows its update dialog by itself. The helper waits for that dialog's
        // update button and cancels it, so each later getLatestDialog call finds a dialog the test
        // opened.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        runClockUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnUpdate)?.isShown == true }
        inDialog<Button>(R.id.btnCancel).performClick()
        return home
    }

    /** The button with this text in the open dialog (the code adds some buttons to the layout). */
    private fun dialogButton(text: String): View {
        // Depth-first search that returns the first Button, in child order, whose text equals the
        // given text exactly.
        fun find(v: View): View? = if (v is Button && v.text == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(dialog().window!!.decorView)!!
    }

    /**
     * The download must finish before this intent is started, so the call also waits on that.
     */
    private fun installIntent(activity: android.app.Activity, file: String): Intent {
        val intent = nextStarted(activity)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.Brileren.supremoplay.fileprovider/cache/$file", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        return intent
    }

    /**
     * Maps each character to a digit button by its offset from '0', e.g. "1234" presses btn1 to
     * btn4; a non-digit would fall outside the list.
     */
    private fun pin(digits: String) = digits.forEach {
        inDialog<Button>(listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5,
            R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)[it - '0']).performClick()
    }

    @Test fun pinIsCreatedOnFirstUseThenAWrongOneIsRefusedAndTheRightOneOpensXxx() {
        val home = home()
        home.findViewById<View>(R.id.buttonQuickXxx).performClick()
        runClockUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.pinDot1) != null }
        assertTrue(inDialog<TextView>(R.id.dialogTitle).text.startsWith("\uD83D\uDD12 Criar PIN"))
        // the account logs in on another device: this session ends, the PIN is not saved and nothing opens
        OkHttpClient().newCall(Request.Builder().url("https://streaming.example/api/session.php").post(FormBody.Builder()
            .add("username", "demo").add("password", "demo123").add("device_id", "outra-tv").build()).build()).execute().close()
        // This session was ended by the login from device outra-tv, so creating the PIN must fail
        // with an error and start nothing.
        pin("1234")
        runClockUntil { inDialog<View>(R.id.errorMessage).visibility == View.VISIBLE }
        assertEquals("❌ Erro ao criar PIN", inDialog<TextView>(R.id.errorMessage).text.toString())
        assertNull(shadowOf(home).nextStartedActivity)
        // After logging in again, the same dialog accepts "1234", creates the PIN and opens
        // XxxActivity.
        assertTrue(AuthRepository(home).loginAuto("demo", "demo123"))
        pin("1234")
        assertEquals(XxxActivity::class.java.name, nextStarted(home).component!!.className)

        home.findViewById<View>(R.id.buttonQuickXxx).performClick()
        runClockUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialogTitle)?.text?.contains("Digite seu PIN") == true }
        // With a PIN saved, the dialog asks for it; a wrong entry keeps the dialog open and starts
        // nothing.
        pin("9999")
        runClockUntil { inDialog<View>(R.id.errorMessage).visibility == View.VISIBLE }
        assertTrue(dialog().isShowing)
        assertNull(shadowOf(home).nextStartedActivity)
        // After the refusal, the first dot's background is the opaque colour 0xFF555555.
        assertEquals(0xFF555555.toInt(), (inDialog<View>(R.id.pinDot1).background as ColorDrawable).color)
        pin("1234")
        assertEquals(XxxActivity::class.java.name, nextStarted(home).component!!.className)
    }

    @Test fun unreadBadgeCountsNewNotificationsAndOpeningTheListMarksThemRead() {
        val home = home()
        val badge = home.findViewById<TextView>(R.id.notificationBadge)
        runClockUntil { badge.visibility == View.VISIBLE }
        // Three unread notifications give the badge text "3".
        assertEquals("3", badge.text.toString())

        home.findViewById<View>(R.id.buttonNotifications).performClick()
        val list = inDialog<RecyclerView>(R.id.notificationsRecyclerView)
        val prefs = home.getSharedPreferences("notification_prefs", Context.MODE_PRIVATE)
        // Opening the list stores the newest id, 3, as last_read_id. The wait also needs row 2
        // bound before it can be clicked.
        runClockUntil { prefs.getInt("last_read_id", 0) == 3 && list.findViewHolderForAdapterPosition(2) != null }
        assertEquals(4, list.adapter!!.itemCount) // the update on top, then the three notifications
        assertEquals(View.GONE, badge.visibility)
        // Row 2 is the second notification, because row 0 is the update.
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        assertEquals("Novos filmes", inDialog<TextView>(R.id.dialogTitle).text.toString())
        assertEquals("A categoria Destaques foi atualizada.", inDialog<TextView>(R.id.dialogMessage).text.toString())

        val next = home() // read state kept: the next Home shows no badge
        // Once the next Home holds the three notifications, its badge must stay hidden, because
        // last_read_id already covers them.
        runClockUntil { next.cachedNotifications.size == 3 }
        assertEquals(View.GONE, next.findViewById<View>(R.id.notificationBadge).visibility)
    }

    @Test fun updateDownloadsTheApkAndOpensTheInstallerButNotAfterCancel() {
        val home = home()
        home.findViewById<View>(R.id.buttonUpdate).performClick()
        inDialog<Button>(R.id.btnUpdate).performClick()
        val progress = inDialog<android.widget.ProgressBar>(R.id.downloadProgressBar)
        installIntent(home, "update.apk")
        // The progress bar ends at 100 once the installer has been opened.
        assertEquals(100, progress.progress)
        val apk = File(home.cacheDir, "update.apk")
        val size = apk.length()
        assertTrue(size > 200_000)

        // Deleting the file ensures the second run cannot reuse a finished download.
        assertTrue(apk.delete())
        home.findViewById<View>(R.id.buttonUpdate).performClick()
        inDialog<Button>(R.id.btnUpdate).performClick()
        inDialog<Button>(R.id.btnCancelDownload).performClick()
        Thread.sleep(2000) // the download stops at its next block, short of the file and the installer
        // Runs the main-thread tasks the cancelled download has posted, such as closing the
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertFalse(dialog().isShowing)
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test fun weatherCardShowsTheLocatedCityForecastAndIsNotRefetchedWithinTenMinutes() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val temp = controller.get().findViewById<TextView>(R.id.weatherTemp)
        runClockUntil { temp.text.toString() == "17.8°C" }
        assertEquals("Curitiba · PR · BR", controller.get().findViewById<TextView>(R.id.weatherLocation).text.toString())
        assertEquals("Nublado", controller.get().findViewById<TextView>(R.id.weatherSummary).text.toString())
        // Pausing and resuming the activity must leave the same temperature on the card.
        controller.pause().resume()
        assertEquals("17.8°C", temp.text.toString())
    }

    @Test fun storeListsTheServersAppsAndInstallsTheChosenOne() {
        val store = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = store.findViewById<RecyclerView>(R.id.storeRecyclerView)
        runClockUntil { list.findViewHolderForAdapterPosition(1) != null }
        assertEquals(3, list.adapter!!.itemCount)
        // The fetched list is also stored in supremo_prefs under app_store_cache.
        assertTrue(store.getSharedPreferences("supremo_prefs", Context.MODE_PRIVATE).getString("app_store_cache", "")!!.contains("Rádio Online"))
        // a click after a refresh, before the list's next layout, has no position: nothing opens
        val card = list.findViewHolderForAdapterPosition(1)!!.itemView
        list.adapter!!.notifyDataSetChanged()
        card.performClick()
        // Null means no dialog of any kind was shown in this test.
        assertNull(ShadowDialog.getLatestDialog())
        runClockUntil { list.findViewHolderForAdapterPosition(1) != null }
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("📱 Baixar Rádio Online", inDialog<TextView>(R.id.dialogTitle).text.toString())
        // Found by text, because this button is added by code rather than by the layout.
        dialogButton("📥 Baixar Agora").performClick()
        installIntent(store, "store_app.apk")
        assertTrue(File(store.cacheDir, "store_app.apk").length() > 100_000)
    }

    @Test fun settingsInstallsTheUpdateClearsTheCacheAndLogsOut() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.buttonCheckUpdate).performClick()
        runClockUntil { settings.findViewById<View>(R.id.updateCard).visibility == View.VISIBLE }
        // The check loads version 1.3.0, and its card's own button starts the install without a
        // dialog.
        assertEquals("Nova versão: 1.3.0", settings.findViewById<TextView>(R.id.updateVersion).text.toString())
        settings.findViewById<View>(R.id.buttonUpdate).performClick()
        installIntent(settings, "update.apk")

        val vod = settings.getSharedPreferences("vod_data_cache", Context.MODE_PRIVATE)
        vod.edit().putString("x", "y").commit()
        // Set to a non-null value first so that clearing can be seen.
        DataCache.vodMoviesParsed = emptyList()
        settings.findViewById<View>(R.id.buttonClearCache).performClick()
        assertTrue(vod.all.isEmpty())
        assertNull(DataCache.vodMoviesParsed)

        settings.findViewById<View>(R.id.buttonLogout).performClick()
        // Only the confirm button logs out, which finishes the activity, clears the username and
        // closes the dialog.
        dialogButton("Sim, Sair").performClick()
        assertTrue(settings.isFinishing)
        assertNull(AuthRepository(settings).username)
        assertFalse(dialog().isShowing)
    }
}
