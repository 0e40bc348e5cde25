/*
 * Drives MainActivity through Robolectric by typing into the token and video wall fields and
 * pressing Start. It reads the outcome from the VCD_CONFIG preferences, the next started activity
 * and the latest toast. A refusal has to leave no saved token, so validation must come before any
 * write. The tests cover the jump to the player when a token is saved, rotation cycling, how
 * pasted player and video wall links are parsed and refused, and the keyboard behaviour of the
 * fields. Each test relies on the preferences starting empty.
 */
package com.welrebex.totem

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the same preferences file the activity writes, read directly to check what Start
     * saved.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VCD_CONFIG", Context.MODE_PRIVATE)

    /**
     * With FORCE_CONFIG false and a saved token, the activity forwards to PlayerActivity and
     * finishes at once, so start() is only usable while no token is saved.
     */
    private fun open(forceConfig: Boolean = false): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("FORCE_CONFIG", forceConfig)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Types the two fields, presses Start and returns the activity. */
    private fun start(token: String, wallUrl: String = ""): MainActivity = open().apply {
        // requireViewById throws if the layout lacks the id, so a renamed view fails loudly here
        // rather than later.
        requireViewById<EditText>(R.id.editToken).setText(token)
        requireViewById<EditText>(R.id.editVideoWallUrl).setText(wallUrl)
        requireViewById<Button>(R.id.btnStart).performClick()
    }

    /**
     * All three conditions together mean the input was rejected before the activity saved or
     * started anything.
     */
    private fun assertRefused(activity: MainActivity, toast: String) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(prefs.contains("token"))
    }

    @Test
    fun configScreenShowsVersionAndSavedValues() {
        // The saved rotation of 180 must appear as the button label "180°".
        prefs.edit { putString("token", "abc"); putInt("rotation", 180) }
        val activity = open(forceConfig = true)
        assertEquals("v1.5e · Google TV", activity.requireViewById<TextView>(R.id.versionLabel).text.toString())
        assertEquals("abc", activity.requireViewById<EditText>(R.id.editToken).text.toString())
        assertEquals("180°", activity.requireViewById<Button>(R.id.btnRotation).text.toString())

        // Only the wall URL is added here, yet the test expects the button to read 0° while
        // rotation 180 is still stored.
        prefs.edit { putString("video_wall_url", "https://player-host.example/totem/w?token=abc") }
        val wall = open(forceConfig = true)
        assertEquals("https://player-host.example/totem/w?token=abc",
            wall.requireViewById<EditText>(R.id.editVideoWallUrl).text.toString())
        assertEquals("0°", wall.requireViewById<Button>(R.id.btnRotation).text.toString())
    }

    @Test
    fun savedTokenOpensPlayerUnlessConfigIsForced() {
        prefs.edit { putString("token", "abc") }
        // A saved token with no FORCE_CONFIG starts PlayerActivity and finishes this one.
        val skipped = open()
        assertEquals(PlayerActivity::class.java.name, shadowOf(skipped).nextStartedActivity.component?.className)
        assertTrue(skipped.isFinishing)

        // Forcing config keeps the activity open on the form even with a token saved.
        val forced = open(forceConfig = true)
        assertNull(shadowOf(forced).nextStartedActivity)
        assertFalse(forced.isFinishing)
    }

    @Test
    fun rotationButtonCycles() {
        val button = open().requireViewById<Button>(R.id.btnRotation)
        // Starting from 0, each click adds 90, and 270 wraps back to 0, giving four labels in that
        // order.
        val seen = (1..4).map { button.performClick(); button.text.toString() }
        assertEquals(listOf("90°", "180°", "270°", "0°"), seen)
    }

    @Test
    fun startSavesSettingsAndOpensPlayer() {
        val activity = open()
        // One click from the default 0 gives 90, which is saved as the int 90.
        activity.requireViewById<Button>(R.id.btnRotation).performClick()
        // The surrounding spaces are trimmed, so "abc" is what gets saved.
        activity.requireViewById<EditText>(R.id.editToken).setText("  abc ")
        activity.requireViewById<Button>(R.id.btnStart).performClick()

        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The player URL is saved even though nothing was typed for it, and an empty wall field is
        // stored as "" rather than left out.
        assertEquals("https://www.player-host.example/playtotem/", prefs.getString("url", null))
        assertEquals("abc", prefs.getString("token", null))
        assertEquals("", prefs.getString("video_wall_url", null))
        assertEquals(90, prefs.getInt("rotation", -1))
    }

    @Test
    fun emptyTokenIsRefused() {
        assertRefused(start(""), "Informe o token ou cole o link do player copiado no painel")
    }

    @Test
    fun pastedPlayerLinkGivesItsToken() {
        // The token is taken from the query of a player link, and the wall setting stays empty.
        start("https://www.player-host.example/playtotem/?token=xyz")
        assertEquals("xyz", prefs.getString("token", null))
        assertEquals("", prefs.getString("video_wall_url", null))
    }

    @Test
    fun untrustedPlayerLinksAreRefused() {
        listOf(
            "https://evil.example/playtotem/?token=xyz",
            "https://player-host.example/other/?token=xyz",
            "http://player-host.example/playtotem/?token=xyz",
            "https://player-host.example/playtotem/?token=%20",
        ).forEach { assertRefused(start(it), "Cole um link HTTPS do player copiado no painel Lumen") }
    }

    @Test
    fun videoWallUrlMustCarryTheSameTokenAndAValidScreen() {
        // Refused in turn: a token that differs from the typed one, screen 5, and a wall id
        // containing an encoded space. The same base with screen 3 is then accepted and saved
        // verbatim.
        val base = "https://www.player-host.example/totem/wall?vcd_video_wall_id=wall_1"
        listOf(
            "$base&token=other&vcd_video_wall_screen=3",
            "$base&token=abc&vcd_video_wall_screen=5",
            "https://www.player-host.example/totem/wall?vcd_video_wall_id=wall%201&token=abc&vcd_video_wall_screen=3",
        ).forEach { assertRefused(start("abc", it), "Cole a URL numerada de reprodução do Video Wall copiada no painel") }

        start("abc", "$base&token=abc&vcd_video_wall_screen=3")
        assertEquals("$base&token=abc&vcd_video_wall_screen=3", prefs.getString("video_wall_url", null))
    }

    @Test
    fun blankTokenFallsBackToTheVideoWallToken() {
        // When the token field is blank, the token comes from the wall URL's token parameter.
        val wall = "https://player-host.example/totem/wall?token=abc&vcd_video_wall_id=w&vcd_video_wall_screen=1"
        start("", wall)
        assertEquals("abc", prefs.getString("token", null))
        assertEquals(wall, prefs.getString("video_wall_url", null))
    }

    @Test
    fun pastedWallLinkFillsBothSettings() {
        // A wall link pasted into the token field fills both settings: its token, and the whole
        // link as the wall URL.
        val link = "https://player-host.example/totem/wall?token=abc&vcd_video_wall_id=w&vcd_video_wall_screen=2"
        start(link)
        assertEquals("abc", prefs.getString("token", null))
        assertEquals(link, prefs.getString("video_wall_url", null))
    }

    @Test
    fun clickOnAFieldTurnsItsKeyboardOn() {
        val activity = open()
        listOf(R.id.editToken, R.id.editVideoWallUrl).forEach { id ->
            val field = activity.requireViewById<EditText>(id)
            // At first, focusing a field alone does not raise the soft keyboard; a click turns
            // that on for that field.
            assertFalse(field.showSoftInputOnFocus)
            field.performClick()
            assertTrue(field.showSoftInputOnFocus)
        }
    }
}
