/*
 * Runs a full-screen kiosk WebView that loads a player page: either a video-wall screen URL, or
 * the saved base URL with the token, platform, version and rotation added as query parameters.
 * onCreate sets the order: keep the screen awake, read settings from shared preferences, fix
 * orientation and immersive mode, request media permissions, configure the WebView, and only then
 * load the page. After each page finishes, a style element with a CSS rotation for the saved angle
 * is injected. Camera and microphone requests from the page wait in a shared pending list until
 * the permission prompt answers, and a main-looper handler polls the update manager every six
 * hours after a 30-second delay.
 */
package com.welrebex.totem

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.welrebex.totem.databinding.ActivityPlayerBinding
import org.json.JSONObject
import java.util.Locale

class PlayerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPlayerBinding
    private lateinit var baseUrl: String
    private lateinit var token: String
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Main-looper handler that runs updateCheck; its callbacks are removed in onDestroy, which
     * stops the repeating check with the activity.
     */
    private val updateHandler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each run, so after the first post at 30 s, checks repeat every
     * 21,600,000 ms (6*60*60*1000, six hours) until removed.
     */
    private val updateCheck = object : Runnable {
        override fun run() {
            appUpdateManager.checkForUpdate()
            updateHandler.postDelayed(this, UPDATE_CHECK_INTERVAL_MS)
        }
    }
    /**
     * Angle in degrees read from preferences; injectRotationCss handles 90, 180 and 270, and any
     * other value gets no transform.
     */
    private var rotation: Int = 0
    private var videoWallUrl: String = ""
    /**
     * WebView requests waiting on the system permission dialog; only the first one added starts a
     * prompt, and the result handler answers and clears them all.
     */
    private val pendingPermissionRequests = mutableListOf<PermissionRequest>()

    /**
     * Hosts matched in lower case by isTrustedOrigin, which also requires the https scheme.
     */
    private val trustedHosts = setOf("signage.example", "www.signage.example", "player-host.example", "www.player-host.example")

    companion object {
        private const val UPDATE_CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L
        private const val INITIAL_UPDATE_CHECK_DELAY_MS = 30_000L
        // Lets onRequestPermissionsResult tell this prompt's result from results for other request
        // codes.
        private const val MEDIA_PERMISSION_REQUEST_CODE = 130
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        keepScreenAwake()

        // Must be set before updateCheck first runs, which happens 30 s later.
        appUpdateManager = AppUpdateManager(applicationContext)

        // Must run before loadPlayer and before any page finishes, since both read the lateinit
        // fields and the rotation set here.
        loadConfigs()
        applyRotation()
        setupImmersiveMode()
        ensureMediaPermissions()
        // Clients and settings are installed before loadPlayer, so the first page already gets the
        // user agent and the rotation CSS.
        setupWebView()
        loadPlayer()
        updateHandler.postDelayed(updateCheck, INITIAL_UPDATE_CHECK_DELAY_MS)
    }

    private fun setupImmersiveMode() {
        // Hides the status and navigation bars; with sticky immersive a swipe shows them only
        // briefly. The system can clear these flags, so onResume, onWindowFocusChanged and the
        // back dialog reapply them.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
        )
    }

    /**
     * Sets keep-on on the window and on both views; it is called again on resume and when focus
     * returns.
     */
    private fun keepScreenAwake() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding.root.keepScreenOn = true
        binding.webView.keepScreenOn = true
    }

    private fun loadConfigs() {
        val prefs = getSharedPreferences("VCD_CONFIG", MODE_PRIVATE)
        // The defaults apply when a key is missing; the elvis only covers a null return.
        baseUrl  = prefs.getString("url",   "https://www.signage.example/playtotem/") ?: "https://www.signage.example/playtotem/"
        token    = prefs.getString("token", "") ?: ""
        videoWallUrl = prefs.getString("video_wall_url", "") ?: ""
        // Example: a saved rotation of 90 with a wall URL set gives 0, so the wall page gets no
        // CSS turn; with no wall URL it stays 90.
        rotation = if (videoWallUrl.isBlank()) prefs.getInt("rotation", 0) else 0
    }

    private fun applyRotation() {
        // Locks the activity to landscape; the saved angle reaches only the page content, through
        // injectRotationCss.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val wv = binding.webView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up the renderer keeps important priority, and with the flag false that
            // priority is kept even while the view is not visible.
            wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        }

        // WebViewClient
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Garante que a página fique visível após carregar
                binding.webView.visibility = View.VISIBLE
                // Runs after every finished load and reuses one style element, so repeated calls
                // replace the CSS instead of stacking it.
                injectRotationCss(view)
            }
            
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Only logs; the failed load is not retried.
                Log.e("VCD_WEBVIEW", "Erro ($errorCode): $description em $failingUrl")
            }
        }

        // WebChromeClient — permissões de mídia e custom view para fullscreen de vídeo
        wv.webChromeClient = object : WebChromeClient() {
            // Origins that are not https on a host in trustedHosts are denied. Only camera and
            // microphone resources whose Android permission is already held are granted, and every
            // other resource is dropped. If none can be granted, the request is kept and answered
            // in onRequestPermissionsResult; one prompt answers all requests kept until it returns.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                runOnUiThread {
                    if (!isTrustedOrigin(request.origin)) {
                        request.deny()
                        return@runOnUiThread
                    }
                    val granted = request.resources.filter { resource ->
                        when (resource) {
                            PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                                hasPermission(Manifest.permission.CAMERA)
                            PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                                hasPermission(Manifest.permission.RECORD_AUDIO)
                            else -> false
                        }
                    }.toTypedArray()
                    if (granted.isNotEmpty()) {
                        request.grant(granted)
                    } else {
                        pendingPermissionRequests.add(request)
                        if (pendingPermissionRequests.size == 1) requestMediaPermissions()
                    }
                }
            }

            // Full-screen view supplied by the page, such as a video in full screen; it is
            // non-null while shown, and the WebView is hidden during that time.
            private var customView: View? = null
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // A show request while one view is already up hides the current view and ignores
                // the new one.
                if (customView != null) { onHideCustomView(); return }
                customView = view
                binding.webView.visibility = View.GONE
                binding.root.addView(view, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT))
            }
            override fun onHideCustomView() {
                if (customView == null) return
                // Undoes onShowCustomView: removes the view and makes the WebView visible again.
                binding.root.removeView(customView)
                customView = null
                binding.webView.visibility = View.VISIBLE
            }
        }

        wv.settings.apply {
            javaScriptEnabled          = true
            domStorageEnabled          = true
            databaseEnabled            = true
            // Identifica o app nativo, a plataforma e a versão no user agent
            userAgentString = "$userAgentString VCDNativeApp/Android VCDPlatform/${BuildConfig.PLAYER_PLATFORM} VCDPlayer/${BuildConfig.VERSION_NAME}"
            // Lets media start without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort            = true
            loadWithOverviewMode       = false
            cacheMode                  = WebSettings.LOAD_DEFAULT
            loadsImagesAutomatically   = true
            blockNetworkImage          = false
            blockNetworkLoads          = false
            setSupportZoom(false)
            builtInZoomControls        = false
            displayZoomControls        = false
            allowFileAccess            = true
            allowContentAccess         = true
            mixedContentMode           = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Only the WebView shows content here; these two views from the layout stay hidden.
        binding.playerView.visibility = View.GONE
        binding.imageView.visibility  = View.GONE
    }

    private fun injectRotationCss(view: WebView?) {
        if (view == null) return

        // For 90 and 270 the box uses swapped viewport units (100vh wide, 100vw tall), so on a
        // 1920x1080 screen it is 1080 by 1920 before the turn; 180 keeps the screen size and turns
        // about the center.
        val transformCss = when (rotation) {
            90 -> "html, body {\n" +
                    "    width: 100vh !important;\n" +
                    "    height: 100vw !important;\n" +
                    "    margin: 0 !important;\n" +
                    "    overflow: hidden !important;\n" +
                    "    transform: rotate(90deg) translateY(-100vh) !important;\n" +
                    "    transform-origin: top left !important;\n" +
                    "    background: #000 !important;\n" +
                    "}"
            180 -> "html, body {\n" +
                    "    width: 100vw !important;\n" +
                    "    height: 100vh !important;\n" +
                    "    margin: 0 !important;\n" +
                    "    overflow: hidden !important;\n" +
                    "    transform: rotate(180deg) !important;\n" +
                    "    transform-origin: center center !important;\n" +
                    "    background: #000 !important;\n" +
                    "}"
            270 -> "html, body {\n" +
                    "    width: 100vh !important;\n" +
                    "    height: 100vw !important;\n" +
                    "    margin: 0 !important;\n" +
                    "    overflow: hidden !important;\n" +
                    "    transform: rotate(270deg) translateX(-100vw) !important;\n" +
                    "    transform-origin: top left !important;\n" +
                    "    background: #000 !important;\n" +
                    "}"
            else -> "html, body {\n" +
                    "    width: 100vw !important;\n" +
                    "    height: 100vh !important;\n" +
                    "    margin: 0 !important;\n" +
                    "    overflow: hidden !important;\n" +
                    "    transform: none !important;\n" +
                    "    background: #000 !important;\n" +
                    "}"
        }

        // JSONObject.quote turns the CSS into an escaped JavaScript string literal, so its
        // newlines and any quotes stay inside the string; the fixed element id lets later calls
        // find and overwrite the same style.
        val js = """
            (function() {
                var style = document.getElementById('vcd-native-rotation-style');
                if (!style) {
                    style = document.createElement('style');
                    style.id = 'vcd-native-rotation-style';
                    document.head.appendChild(style);
                }
                style.textContent = ${JSONObject.quote(transformCss)};
            })();
        """.trimIndent()

        // No result callback is passed, so the script's return value is ignored.
        view.evaluateJavascript(js, null)
    }

    private fun loadPlayer() {
        // With no saved token nothing is loaded, and the WebView stays blank.
        if (token.isEmpty()) {
            return
        }

        if (videoWallUrl.isNotBlank()) {
            // A parse exception leaves wallUri null, which makes the check below false.
            val wallUri = try { Uri.parse(videoWallUrl) } catch (_: Exception) { null }
            val wallId = wallUri?.getQueryParameter("vcd_video_wall_id").orEmpty()
            // A missing or non-numeric screen becomes 0, which is outside 1..4 and fails the
            // check.
            val wallScreen = wallUri?.getQueryParameter("vcd_video_wall_screen")?.toIntOrNull() ?: 0
            // The wall URL is used only if all of these hold: https, one of the two player hosts
            // that MainActivity validates against, at least two path segments with the first being
            // "totem", a token query equal to the saved token, a wall id of 1 to 80 characters
            // from [A-Za-z0-9_-], and a screen number from 1 to 4. A null URI from a failed parse
            // yields null here, and "== true" turns that into false.
            val trustedWallUrl = wallUri?.let { uri ->
                uri.scheme == "https" &&
                    (uri.host?.lowercase(Locale.ROOT) in setOf("player-host.example", "www.player-host.example")) &&
                    uri.pathSegments.size >= 2 &&
                    uri.pathSegments.firstOrNull() == "totem" &&
                    uri.getQueryParameter("token") == token &&
                    wallId.matches(Regex("[A-Za-z0-9_-]{1,80}")) &&
                    wallScreen in 1..4
            } == true
            if (!trustedWallUrl) {
                Log.e("VCD_PLAYER", "URL de tela do Video Wall inválida; configure a URL numerada novamente.")
                // Returns without falling back to the base URL, so a wall URL that fails the check
                // leaves the screen empty.
                return
            }
            // wallUri is non-null here because the check is false for null. The query is rebuilt
            // with only the three listed keys, which drops every other parameter, and then app,
            // app_ver and rotation=0 are added.
            val builtWallUri = wallUri!!.buildUpon()
                .clearQuery()
                .apply {
                    listOf("token", "vcd_video_wall_id", "vcd_video_wall_screen").forEach { key ->
                        wallUri.getQueryParameter(key)?.let { appendQueryParameter(key, it) }
                    }
                }
                .appendQueryParameter("app", BuildConfig.PLAYER_PLATFORM)
                .appendQueryParameter("app_ver", BuildConfig.VERSION_NAME)
                .appendQueryParameter("rotation", "0")
                .build()
            binding.webView.loadUrl(builtWallUri.toString())
            return
        }

        // Example: a base ending in /playtotem/ gets ?token=…, while a base that already has ?x=1
        // gets &token=….
        val separator = if (baseUrl.contains("?")) "&" else "?"

        // Parâmetros do app nativo: app = google-tv, app_ver = 1.5e
        val url = StringBuilder(baseUrl)
            .append(separator)
            .append("token=")
            .append(Uri.encode(token))
            .append("&app=")
            .append(Uri.encode(BuildConfig.PLAYER_PLATFORM))
            .append("&app_ver=")
            .append(Uri.encode(BuildConfig.VERSION_NAME))
            .append("&rotation=")
            .append(rotation)
            .toString()

        binding.webView.loadUrl(url)
    }

    /**
     * False for a null origin, a missing scheme or host, any scheme other than https, or a host
     * not in trustedHosts; the host is lowered so case does not matter.
     */
    private fun isTrustedOrigin(origin: Uri?): Boolean {
        val scheme = origin?.scheme ?: return false
        val host = origin.host ?: return false
        return scheme == "https" && trustedHosts.contains(host.lowercase(Locale.ROOT))
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks at startup when either permission is missing, so a later page request may find both
     * already held and be granted at once.
     */
    private fun ensureMediaPermissions() {
        val needed = !hasPermission(Manifest.permission.CAMERA) ||
            !hasPermission(Manifest.permission.RECORD_AUDIO)
        if (needed) {
            requestMediaPermissions()
        }
    }

    private fun requestMediaPermissions() {
        // Always asks for both permissions together; the answer comes back in
        // onRequestPermissionsResult under MEDIA_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            MEDIA_PERMISSION_REQUEST_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes leave any pending WebView requests untouched.
        if (requestCode != MEDIA_PERMISSION_REQUEST_CODE) return
        // Each kept request is checked again against the current grants. Resources whose
        // permission is now held are granted, and a request with none is denied, so nothing stays
        // pending after one prompt.
        pendingPermissionRequests.forEach { request ->
            if (isTrustedOrigin(request.origin)) {
                val allowed = request.resources.filter { resource ->
                    when (resource) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                            hasPermission(Manifest.permission.CAMERA)
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                            hasPermission(Manifest.permission.RECORD_AUDIO)
                        else -> false
                    }
                }.toTypedArray()
                if (allowed.isNotEmpty()) request.grant(allowed) else request.deny()
            } else {
                request.deny()
            }
        }
        // Clearing lets the next request that cannot be granted start a new prompt, since the
        // prompt starts only when the list size becomes 1.
        pendingPermissionRequests.clear()
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Back opens this dialog instead of closing the activity.
        AlertDialog.Builder(this)
            .setTitle("Configurações")
            .setMessage("Deseja voltar para a tela de configuração para alterar o token ou a rotação?")
            .setPositiveButton("Sim") { _, _ ->
                val main = Intent(this, MainActivity::class.java).apply {
                    // Passes FORCE_CONFIG as true to MainActivity, and finish() takes this
                    // activity off the back stack.
                    putExtra("FORCE_CONFIG", true)
                }
                startActivity(main)
                finish()
            }
            .setNegativeButton("Não") { d, _ ->
                d.dismiss()
                // The dialog can bring back the system bars, so immersive mode is reapplied.
                setupImmersiveMode()
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        keepScreenAwake()
        setupImmersiveMode()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            keepScreenAwake()
            setupImmersiveMode()
        }
    }

    override fun onDestroy() {
        // Removing callbacks first stops the repeating update check from running after the
        // activity is gone.
        updateHandler.removeCallbacks(updateCheck)
        super.onDestroy()
        // The WebView is destroyed after super.onDestroy and must not be used after this.
        binding.webView.destroy()
    }
}
