package com.Brileren.supremoplay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper while the app's background work finishes, until done() holds. */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out")
        Thread.sleep(20)
    }
}

/** Like idleUntil, but the looper's clock moves on: screens wait with delay, frames lay lists out, the player's position follows it. */
fun runClockUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** The activity this one starts next, once it has started it. */
fun nextStarted(activity: Activity): Intent {
    runClockUntil { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity
}

/** A fresh stand-in, no catalogue kept in memory, and the stand-in's user demo logged in. */
fun loginDemo() {
    standin.StandIn.start()
    standin.StandIn.reset()
    DataCache.clear()
    assertTrue(AuthRepository(RuntimeEnvironment.getApplication()).loginAuto("demo", "demo123"))
}

/** The visible view showing exactly this text, under root. */
fun View.withText(text: String): View? = when {
    !isShown -> null
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/** A click as the user's: on the nearest clickable view holding the text. */
fun View.clickText(text: String) {
    var v: View = withText(text) ?: error("no view shows \"$text\"")
    while (!v.isClickable) v = v.parent as View
    v.performClick()
}

fun Activity.clickText(text: String) = window.decorView.clickText(text)
