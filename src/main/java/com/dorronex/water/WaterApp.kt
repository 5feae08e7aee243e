package com.dorronex.water

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.navigation.compose.hiltViewModel
import com.dorronex.water.data.api.AndroidVersionInfo
import com.dorronex.water.ui.components.OfflineBanner
import com.dorronex.water.ui.components.UpdateCheckViewModel
import com.dorronex.water.ui.navigation.WaterNavHost
import com.dorronex.water.util.WebLauncher

/**
 * The app's root content: the offline banner above the navigation host, and the update prompt
 * once the published version info says a newer build exists.
 */
@Composable
fun WaterApp() {
    val updates: UpdateCheckViewModel = hiltViewModel()
    val update by updates.state.collectAsState()
    LaunchedEffect(Unit) { updates.check() }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The activity draws edge to edge, so the content keeps clear of the system bars here.
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            OfflineBanner()
            Box(Modifier.fillMaxWidth().weight(1f)) { WaterNavHost() }
        }
    }
    update.info?.let { UpdatePrompt(it) }
}

/**
 * Offers the build at [info]'s download link when it is newer than this one. Below the minimum
 * supported version the prompt is forced: it has no "Later" and cannot be dismissed.
 */
@Composable
private fun UpdatePrompt(info: AndroidVersionInfo) {
    var dismissed by rememberSaveable { mutableStateOf(false) }
    if (info.versionCode <= BuildConfig.VERSION_CODE) return
    val forced = BuildConfig.VERSION_CODE < info.minSupportedVersionCode
    if (dismissed && !forced) return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { if (!forced) dismissed = true },
        properties = DialogProperties(dismissOnBackPress = !forced, dismissOnClickOutside = !forced),
        title = { Text("Update available") },
        text = {
            Text(
                if (forced) "Version ${info.versionName} is available. This version is no longer supported, so please update to continue."
                else "Version ${info.versionName} is available.",
            )
        },
        confirmButton = {
            TextButton(onClick = {
                WebLauncher.open(context, info.downloadUrl)
                if (!forced) dismissed = true
            }) { Text("Update") }
        },
        dismissButton = if (forced) null else {
            { TextButton(onClick = { dismissed = true }) { Text("Later") } }
        },
    )
}
