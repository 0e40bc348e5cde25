package com.welrebex.totem

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * Reads the update manifest ({"versionCode": 11, "versionName": "1.6", "apkUrl": "https://…/totem.apk"})
 * and, when it names a newer versionCode than this build, downloads the APK into the cache and
 * hands it to the system installer.
 */
class AppUpdateManager(
    private val context: Context,
    private val manifestUrl: String = BuildConfig.UPDATE_MANIFEST_URL
) {
    /** Returns at once; the check runs on its own thread, which is returned. */
    fun checkForUpdate(): Thread = thread(name = "VCD_UPDATE") {
        try {
            val manifest = JSONObject(URL(manifestUrl).readText())
            if (manifest.getInt("versionCode") <= BuildConfig.VERSION_CODE) return@thread
            val apk = File(context.cacheDir, "totem-update.apk")
            URL(manifest.getString("apkUrl")).openStream().use { input ->
                apk.outputStream().use { input.copyTo(it) }
            }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        } catch (e: Exception) {
            // The next scheduled check tries again.
            Log.e("VCD_UPDATE", "Falha ao verificar atualização: ${e.message}")
        }
    }
}
