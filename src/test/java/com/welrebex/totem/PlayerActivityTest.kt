/*
 * Tests PlayerActivity by writing the token, rotation and wall URL to VCD_CONFIG before building
 * it, then inspecting its WebView through the Robolectric shadow. The checks cover the URL loaded,
 * the script run when a page finishes, and how the WebChromeClient handles media permission
 * requests and full-screen views. Other tests cover the back confirmation dialog, the window
 * flags, and the update-check schedule on the main looper. Answers that the activity posts to the
 * main looper only take effect after the looper is idled, which is why several tests idle it
 * before asserting.
 */
package com.welrebex.totem

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("VCD_CONFIG", Context.MODE_PRIVATE)

    /** Records how the activity answers a page's camera/microphone request. */
    private class Request(private val origin: String) : PermissionRequest() {
        // granted stays null and denied stays false until the activity answers, so both null and
        // false together mean the request is still pending.
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        // Both resources are requested, so a grant that lists only one of them shows it was
        // filtered by the permissions the app holds.
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    /**
     * All three settings are written on every call, so each test fixes them explicitly. The
     * controller is returned so the update test can destroy the activity.
     */
    private fun open(token: String = "abc", rotation: Int = 0, wallUrl: String = ""): ActivityController<PlayerActivity> {
        prefs.edit { putString("token", token); putInt("rotation", rotation); putString("video_wall_url", wallUrl) }
        return Robolectric.buildActivity(PlayerActivity::class.java).setup()
    }

    private val PlayerActivity.webView get() = requireViewById<WebView>(R.id.webView)

    @Test
    fun loadsPlayerPageWithTokenAndAppParameters() {
        prefs.edit { putString("url", "https://www.player-host.example/playtotem/") }
        // The space in "a b" is encoded as %20. app, app_ver and rotation are appended after the
        // token in that order.
        val activity = open(token = "a b", rotation = 270).get()
        assertEquals("https://www.player-host.example/playtotem/?token=a%20b&app=google-tv&app_ver=1.5e&rotation=270",
            shadowOf(activity.webView).lastLoadedUrl)

        // With an empty token, nothing is loaded.
        assertNull(shadowOf(open(token = "").get().webView).lastLoadedUrl)
    }

    @Test
    fun videoWallUrlFromTheConfigScreenIsPlayed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requireViewById<EditText>(R.id.editToken).setText("abc")
        main.requireViewById<EditText>(R.id.editVideoWallUrl)
            .setText("https://www.player-host.example/totem/wall?token=abc&vcd_video_wall_id=wall_1&vcd_video_wall_screen=3&x=1")
        main.requireViewById<Button>(R.id.btnStart).performClick()

        // The player is started with the very intent MainActivity sent.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The extra x=1 parameter is dropped, and the app parameters follow the three wall
        // parameters.
        assertEquals("https://www.player-host.example/totem/wall?token=abc&vcd_video_wall_id=wall_1&vcd_video_wall_screen=3&app=google-tv&app_ver=1.5e&rotation=0",
            shadowOf(player.webView).lastLoadedUrl)

        // The saved wall URL carries token abc while the saved token is "other", so nothing is
        // loaded.
        val otherToken = open(token = "other", wallUrl = prefs.getString("video_wall_url", "")!!).get()
        assertNull(shadowOf(otherToken.webView).lastLoadedUrl)
    }

    @Test
    fun finishedPageGetsTheRotationCss() {
        listOf(90 to "rotate(90deg)", 0 to "transform: none").forEach { (rotation, css) ->
            val webView = open(rotation = rotation).get().webView
            // Robolectric's WebView loads no page, so the page-finished callback is invoked by
            // hand.
            shadowOf(webView).webViewClient.onPageFinished(webView, "https://www.player-host.example/playtotem/")
            val js = shadowOf(webView).lastEvaluatedJavascript
            // The injected style carries this id; rotation 90 yields rotate(90deg) and rotation 0
            // yields transform: none.
            assertTrue(js.contains("vcd-native-rotation-style") && js.contains(css))
        }
    }

    @Test
    fun pageMediaRequestsFollowOriginAndPermissions() {
        val activity = open().get()
        val chrome = shadowOf(activity.webView).webChromeClient

        // A foreign origin is denied before any Android permission matters.
        val untrusted = Request("https://evil.example").also { chrome.onPermissionRequest(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(untrusted.denied)

        // Not held: once the prompt of onCreate is answered, the app asks again and answers the
        // pending request with the result.
        shadowOf(activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        // With neither permission held, the request is kept unanswered while the app asks for
        // CAMERA and RECORD_AUDIO together.
        val pending = Request("https://player-host.example").also { chrome.onPermissionRequest(it) }
        assertNull(pending.granted)
        assertFalse(pending.denied)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Only CAMERA comes back granted, so the pending request receives only video capture.
        activity.onRequestPermissionsResult(130, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), pending.granted)

        // Held: granted at once to the player page that MainActivity saves.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The www host matches the saved player URL, and with both permissions held, both
        // resources are granted.
        val held = Request("https://www.player-host.example").also { chrome.onPermissionRequest(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), held.granted)
    }

    @Test
    fun fullScreenVideoReplacesTheWebViewUntilHidden() {
        val activity = open().get()
        val root = activity.webView.parent
        val chrome = shadowOf(activity.webView).webChromeClient
        val video = View(activity)

        // The custom view is added to the WebView's parent while the WebView is hidden; hiding it
        // reverses both.
        chrome.onShowCustomView(video, null)
        assertEquals(View.GONE, activity.webView.visibility)
        assertEquals(root, video.parent)

        chrome.onHideCustomView()
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertNull(video.parent)
    }

    @Suppress("DEPRECATION")
    @Test
    fun backAsksBeforeReturningToConfig() {
        // Holding both permissions stops onCreate from starting a permission prompt, which would
        // otherwise appear as a started activity and break the assertNull below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val stay = open().get()
        stay.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling lets the dialog's click handler run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(stay).nextStartedActivity)
        assertFalse(stay.isFinishing)

        val leave = open().get()
        leave.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(leave).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // FORCE_CONFIG makes MainActivity stay on the form instead of returning to the player with
        // the saved token.
        assertTrue(next.getBooleanExtra("FORCE_CONFIG", false))
        assertTrue(leave.isFinishing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun screenStaysOnAndImmersive() {
        val window = open().get().window
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Only these three bits are compared, so other visibility flags may also be set.
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        assertEquals(immersive, window.decorView.systemUiVisibility and immersive)
    }

    @Test
    fun updateCheckRunsAfter30SecondsThenEverySixHours() {
        // The time is taken before open() because the paused looper's clock does not move during
        // setup, so it equals the time of onCreate.
        val onCreate = Duration.ofMillis(SystemClock.uptimeMillis())
        val controller = open()
        // The check is pointed at a closed port on this machine instead of the vendor's server.
        PlayerActivity::class.java.getDeclaredField("appUpdateManager").apply { isAccessible = true }
            .set(controller.get(), AppUpdateManager(app, "http://127.0.0.1:9/"))
        val looper = shadowOf(Looper.getMainLooper())
        val first = looper.nextScheduledTaskTime
        assertEquals(onCreate.plusSeconds(30), first)

        // Running the 30-second task starts a check against the closed port and queues the next
        // one six hours after the first.
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(first.plusHours(6), looper.nextScheduledTaskTime)

        // Destroying the activity removes the pending check; ZERO means no task is left scheduled.
        controller.destroy()
        looper.idle()
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }
}
