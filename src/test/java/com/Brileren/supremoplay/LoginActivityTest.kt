package com.Brileren.supremoplay

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before fun standIn() = standin.StandIn.start()

    private fun login(user: String, pass: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.usernameEditText).setText(user)
        activity.findViewById<EditText>(R.id.passwordEditText).setText(pass)
        activity.findViewById<View>(R.id.loginButton).performClick()
        return activity
    }

    @Test fun startFetchesBrandingAndColoursIntoTheCacheTheNextStartShows() {
        val first = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val branding = first.getSharedPreferences("app_branding_cache", Context.MODE_PRIVATE)
        val colours = first.getSharedPreferences("app_colors_prefs", Context.MODE_PRIVATE)
        idleUntil { branding.getString("logo_url", null) != null && colours.getString("color_accent", null) != null }
        assertEquals("https://media.example/branding/logo.png", branding.getString("logo_url", null))

        val next = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(0xFFE67E22.toInt(), next.findViewById<ImageView>(R.id.usernameIcon).imageTintList!!.defaultColor)
        assertEquals(View.VISIBLE, next.findViewById<View>(R.id.loginLogoImage).visibility)
    }

    @Test fun activeAccountOpensPreloadWithTheCredentialsKeptForThePanelFirstByPriority() {
        val activity = login("demo", "demo123")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PreloadActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val repo = AuthRepository(activity)
        assertEquals("demo", repo.username)
        assertEquals("demo123", repo.password)
        assertEquals("http://panel1.example:8080", repo.server)
    }

    @Test fun refusedAccountsAndEmptyFieldsStayOnLoginWithTheError() {
        for ((user, pass) in listOf("demo" to "errada", "bloqueado" to "bloq123", "" to "demo123")) {
            val activity = login(user, pass)
            val error = activity.findViewById<TextView>(R.id.errorTextView)
            idleUntil { error.visibility == View.VISIBLE && activity.findViewById<View>(R.id.loginButton).isEnabled }
            assertNull(shadowOf(activity).nextStartedActivity)
            assertNull(AuthRepository(activity).username)
        }
    }
}
