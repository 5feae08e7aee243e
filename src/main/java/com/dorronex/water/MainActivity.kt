/*
 * The single activity installs the system splash screen, passes its launching intent to AppLinks,
 * then hosts the Compose WaterApp inside WaterTheme with edge-to-edge drawing.
 */
package com.dorronex.water

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.dorronex.water.push.AppLinks
import com.dorronex.water.ui.theme.WaterTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Установить системный splash до super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        AppLinks.handle(intent)
        enableEdgeToEdge()
        setContent {
            WaterTheme { WaterApp() }
        }
    }

    /** Новая ссылка, пока приложение открыто, тоже обрабатывается. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The parameter is used because the activity's intent property still holds the launching
        // intent, since setIntent is not called.
        AppLinks.handle(intent)
    }
}
