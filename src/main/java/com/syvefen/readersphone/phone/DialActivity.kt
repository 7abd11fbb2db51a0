/*
 * Opens the phone screen for a dialled tel: number. Both onCreate and onNewIntent pass the intent
 * to show, which replaces the whole content and draws it in the app's theme settings.
 */
package com.syvefen.readersphone.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import com.syvefen.readersphone.App
import com.syvefen.readersphone.ui.ReaderTheme

/**
 * Shows the phone screen for the tel: number carried by the intent.
 */
class DialActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Each new intent goes through show again, so the screen always reflects the latest
        // number.
        show(intent)
    }

    private fun show(intent: Intent?) {
        // Only a tel: URI yields a number: tel:123 gives 123, while any other scheme or a null
        // intent gives an empty string.
        val number = intent
            ?.takeIf { it.data?.scheme == "tel" }
            ?.data?.schemeSpecificPart.orEmpty()
        val ask = intent?.getBooleanExtra(EXTRA_ASK, false) == true
        val app = application as App
        setContent {
            val settings by app.prefs.settings.collectAsState()
            ReaderTheme(settings) {
                // Keying on the number drops PhoneScreen's remembered state whenever a different
                // number arrives.
                key(number) {
                    PhoneScreen(
                        showDialPad = false,
                        number = number,
                        onDismiss = { finish() },
                        pickAccount = ask
                    )
                }
            }
        }
    }

    companion object {
        const val EXTRA_ASK = "ask"
    }
}
