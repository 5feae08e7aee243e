/*
 * Shows a full-width strip in error colors with a no-connection message while the connectivity
 * flow reports offline. It slides down from above its own height with a fade when the device goes
 * offline, and slides back up when it is online again. The flow is collected as state starting at
 * online, so nothing appears before the first emission.
 */
package com.dorronex.water.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorronex.water.util.connectivityFlow

/**
 * Banner global "Sin conexión" que se muestra mientras
 * `connectivityFlow()` indica que no hay red.
 */
@Composable
fun OfflineBanner() {
    val ctx = LocalContext.current
    // Keying on the context makes recomposition reuse the same flow instead of creating a new one
    // each time, and initial = true keeps the banner hidden until the flow emits.
    val online by remember(ctx) {
        ctx.connectivityFlow()
    }.collectAsState(initial = true)

    // Mientras online=true se esconde el banner.
    AnimatedVisibility(
        visible = !online,
        enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
    ) {
        Row(
            Modifier.fillMaxWidth()
                .background(MaterialTheme.colorScheme.errorContainer)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Sin conexión a internet",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}
