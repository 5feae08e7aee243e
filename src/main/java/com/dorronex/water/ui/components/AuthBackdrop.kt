package com.dorronex.water.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dorronex.water.ui.theme.dorronexSky

/**
 * Layered backdrop: a faint indigo wash at the top, a concentric arc fan flaring from the
 * top-right corner, and a sky glow bottom-left. All decoration; content sits on top.
 */
@Composable
fun AuthBackdrop(modifier: Modifier = Modifier) {
    // Theme colors are read here because the Canvas draw block is not composable and cannot read
    // MaterialTheme.
    val indigo = MaterialTheme.colorScheme.primary
    val sky = dorronexSky
    Canvas(modifier = modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height

        // Top wash — soft indigo over ~45% of the height, fading to nothing.
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(indigo.copy(alpha = 0.07f), Color.Transparent),
                startY = 0f,
                endY = h * 0.45f,
            ),
        )

        // Radial indigo wash blooming from the top-right.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(indigo.copy(alpha = 0.16f), Color.Transparent),
                center = Offset(w * 0.78f, h * 0.02f),
                radius = w * 0.75f,
            ),
            radius = w * 0.75f,
            center = Offset(w * 0.78f, h * 0.02f),
        )

        // Concentric arc fan flaring out from the top-right corner.
        val origin = Offset(w * 1.02f, -h * 0.04f)
        // Width is given in dp and converted to pixels, so ring thickness matches across screen
        // densities.
        val ring = Stroke(width = 1.4.dp.toPx())
        // Radii scale with width only, and the origin sits just outside the top-right corner, so
        // only arcs of each circle show.
        val baseRadius = w * 0.42f
        val step = w * 0.22f
        // With w = 1000 px, the radii are 420, 640, 860 and 1080 px and the alphas are 0.10,
        // 0.085, 0.07 and 0.055, so the outer rings fade.
        repeat(4) { i ->
            drawCircle(
                color = indigo.copy(alpha = (0.10f - i * 0.015f)),
                radius = baseRadius + i * step,
                center = origin,
                style = ring,
            )
        }

        // Sky glow bottom-left.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(sky.copy(alpha = 0.14f), Color.Transparent),
                center = Offset(w * 0.02f, h * 1.0f),
                radius = w * 0.75f,
            ),
            radius = w * 0.75f,
            center = Offset(w * 0.02f, h * 1.0f),
        )
    }
}
