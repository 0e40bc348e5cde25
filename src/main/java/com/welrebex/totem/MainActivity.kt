/*
 * Serves as the setup screen of a Google TV totem and hands off to PlayerActivity. On create it
 * loads the saved token, video wall URL and rotation from the "VCD_CONFIG" preferences; a saved
 * token skips straight to the player unless the launching intent sets FORCE_CONFIG. Otherwise the
 * admin types a token or pastes a player link, optionally adds a video wall URL and cycles
 * rotation. Start validates these, writes all four settings in one edit and opens the player.
 */
package com.welrebex.totem

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.welrebex.totem.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Rotation in degrees, cycling 0, 90, 180, 270; it is persisted only when Start passes
     * validation.
     */
    private var currentRotation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.requestFocus()
        binding.versionLabel.text = "v${BuildConfig.VERSION_NAME} · Google TV"

        // Evita abrir o teclado automaticamente no Google TV
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Focus alone no longer opens the keyboard; the click listeners at the end of onCreate
        // turn it back on.
        binding.editToken.showSoftInputOnFocus = false
        binding.editVideoWallUrl.showSoftInputOnFocus = false

        val prefs = getSharedPreferences("VCD_CONFIG", Context.MODE_PRIVATE)

        // Com Video Wall configurado, a rotação volta para 0
        val videoWallUrl = prefs.getString("video_wall_url", "") ?: ""
        // A saved video wall URL forces rotation to 0, so the next Start saves 0 unless the button
        // is pressed.
        currentRotation = if (videoWallUrl.isNotBlank()) 0 else prefs.getInt("rotation", 0)
        updateRotationButton()

        // Pré-preencher token (a URL do player é fixa)
        val savedToken = prefs.getString("token", "")
        if (!savedToken.isNullOrEmpty()) binding.editToken.setText(savedToken)
        binding.editVideoWallUrl.setText(prefs.getString("video_wall_url", "") ?: "")

        // Without this extra, any saved token skips the form; the player relaunches here with it
        // to reach the settings.
        val forceConfig = intent.getBooleanExtra("FORCE_CONFIG", false)

        // Se já configurado e não forçado, abre direto o player
        if (!forceConfig && !savedToken.isNullOrEmpty()) {
            startActivity(Intent(this, PlayerActivity::class.java))
            finish()
            return
        }

        binding.btnRotation.setOnClickListener {
            // Wraps back to zero, e.g. 270 + 90 = 360, and 360 % 360 = 0.
            currentRotation = (currentRotation + 90) % 360
            updateRotationButton()
        }

        binding.btnStart.setOnClickListener {
            // A URL do servidor é fixa. O administrador não digita
            // domínio, diretório nem caminho interno do player.
            val fixedPlayerUrl = "https://www.player-host.example/playtotem/"
            val enteredToken = binding.editToken.text.toString().trim()
            var token = enteredToken
            var videoWallUrlStr = binding.editVideoWallUrl.text.toString().trim()

            // Only input starting with http or https is read as a link; a parse failure also
            // leaves it as a plain token.
            val pastedLink = try {
                if (enteredToken.startsWith("https://", ignoreCase = true) || enteredToken.startsWith("http://", ignoreCase = true)) android.net.Uri.parse(enteredToken) else null
            } catch (_: Exception) {
                null
            }
            if (pastedLink != null) {
                val trustedHosts = setOf("player-host.example", "www.player-host.example")
                val isTrustedPlayerLink = pastedLink.host?.lowercase() in trustedHosts &&
                        pastedLink.pathSegments.firstOrNull() in setOf("playtotem", "totem")
                val extractedToken = pastedLink.getQueryParameter("token").orEmpty()
                // A pasted link needs https, a listed host, a first path segment of playtotem or
                // totem, and a non-blank token; otherwise nothing is saved.
                if (pastedLink.scheme != "https" || !isTrustedPlayerLink || extractedToken.isBlank()) {
                    Toast.makeText(this, "Cole um link HTTPS do player copiado no painel Lumen", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                token = extractedToken
                val pastedWallId = pastedLink.getQueryParameter("vcd_video_wall_id")
                // A link carrying vcd_video_wall_id replaces whatever was typed in the video wall
                // field.
                if (!pastedWallId.isNullOrBlank()) {
                    videoWallUrlStr = enteredToken
                }
            }

            val uri = if (videoWallUrlStr.isNotEmpty()) {
                try { android.net.Uri.parse(videoWallUrlStr) } catch (_: Exception) { null }
            } else null
            val videoWallToken = uri?.getQueryParameter("token").orEmpty()
            // With the token field blank, the token comes from the wall URL, e.g. ...?token=abc
            // gives "abc".
            if (token.isBlank()) token = videoWallToken
            if (token.isEmpty()) {
                Toast.makeText(this, "Informe o token ou cole o link do player copiado no painel", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // An empty wall URL skips this check; a non-empty one must agree with the final token.
            if (videoWallUrlStr.isNotEmpty() && !isValidVideoWallUrl(uri, token)) {
                Toast.makeText(this, "Cole a URL numerada de reprodução do Video Wall copiada no painel", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The core-ktx edit applies asynchronously by default; the player URL is always the
            // fixed value.
            prefs.edit {
                putString("url", fixedPlayerUrl)
                putString("token", token)
                putString("video_wall_url", videoWallUrlStr)
                putInt("rotation", currentRotation)
            }

            startActivity(Intent(this, PlayerActivity::class.java))
            finish()
        }

        // A click re-enables the keyboard for this field and asks the input method to show it.
        binding.editToken.setOnClickListener {
            binding.editToken.showSoftInputOnFocus = true
            binding.editToken.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.editToken, InputMethodManager.SHOW_IMPLICIT)
        }
        binding.editVideoWallUrl.setOnClickListener {
            binding.editVideoWallUrl.showSoftInputOnFocus = true
            binding.editVideoWallUrl.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.editVideoWallUrl, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Accepts only https on a listed host, a path of two or more segments starting with totem, a
     * token equal to the given one, a wall id of 1–80 letters, digits, underscores or hyphens, and
     * a screen from 1 to 4. A missing or non-numeric screen becomes 0 and fails, as does screen=5.
     */
    private fun isValidVideoWallUrl(uri: android.net.Uri?, token: String): Boolean {
        if (uri == null || uri.scheme != "https") return false
        if (uri.host?.lowercase() !in setOf("player-host.example", "www.player-host.example")) return false
        if (uri.pathSegments.size < 2 || uri.pathSegments.first() != "totem") return false

        val wallId = uri.getQueryParameter("vcd_video_wall_id").orEmpty()
        val screen = uri.getQueryParameter("vcd_video_wall_screen")?.toIntOrNull() ?: 0
        val urlToken = uri.getQueryParameter("token")

        return urlToken == token && wallId.matches(Regex("[A-Za-z0-9_-]{1,80}")) && screen in 1..4
    }

    private fun updateRotationButton() {
        // Shows the angle, e.g. "90°".
        binding.btnRotation.text = "${currentRotation}°"
    }
}
