/*
 * Tests AppUpdateManager against a JDK HttpServer on a loopback port that the OS picks, which
 * serves the manifest and APK bytes from contexts each test registers. Each check points a new
 * manager at a URL and joins its worker thread, so assertions run only after the download and
 * install intent, or the caught failure, have finished. The tests rely on the build's versionCode
 * being 10: 11 passes the newer-version check and 10 fails it.
 */
package com.welrebex.totem

import android.content.Intent
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = byteArrayOf(0x50, 0x4b, 3, 4, 42)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * Sending the exact body length up front makes each response fixed-length, so the client reads
     * exactly these bytes.
     */
    private fun serve(path: String, body: ByteArray) = server.createContext(path) { exchange ->
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * join() blocks until the update thread ends, so any install intent is already recorded when
     * the assertions run.
     */
    private fun check(url: String = "$base/update.json") = AppUpdateManager(app, url).checkForUpdate().join()

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        serve("/update.json", """{"versionCode": 11, "versionName": "1.6", "apkUrl": "$base/totem.apk"}""".toByteArray())
        serve("/totem.apk", apk)
        check()

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data?.scheme)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver shows that the FileProvider URI resolves to the
        // cached file and that its bytes match what was served.
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun sameVersionBrokenJsonOrNoServerStartNothing() {
        serve("/update.json", """{"versionCode": 10, "apkUrl": "$base/totem.apk"}""".toByteArray())
        // The truncated JSON makes JSONObject throw inside the thread, where the catch only logs
        // it.
        serve("/broken.json", "{\"versionCode\": ".toByteArray())
        check()
        check("$base/broken.json")
        // The test starts no server on this port, so the connection fails and no intent follows.
        check("http://127.0.0.1:9/update.json")
        // One check after all three calls is enough, because an intent from any of them would
        // still be queued.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
