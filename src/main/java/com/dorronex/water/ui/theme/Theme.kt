package com.dorronex.water.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Spacing scale used for padding, gaps and small fixed sizes. */
object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
    val xl = 32.dp
    val xxl = 48.dp
}

/** Corner radii, passed to `RoundedCornerShape(...)`. */
object Shapes {
    val sm = 8.dp
    val md = 12.dp
    val lg = 20.dp
    val pill = 50.dp
}

/** The brand indigo, the same colour as `R.color.dorronex_indigo`. */
val Primary = Color(0xFF3F51B5)

/** A light sky blue, used for soft accents such as the sign-in backdrop glow. */
val dorronexSky = Color(0xFF4FC3F7)

private val WaterColors = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDEE0FF),
    onPrimaryContainer = Color(0xFF00105C),
    secondary = Color(0xFF0277BD),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD6ECFA),
    onSecondaryContainer = Color(0xFF001E30),
    tertiary = dorronexSky,
    onTertiary = Color(0xFF00344A),
    background = Color.White,
    onBackground = Color(0xFF1B1B1F),
    surface = Color.White,
    onSurface = Color(0xFF1B1B1F),
    surfaceVariant = Color(0xFFF1F2F8),
    onSurfaceVariant = Color(0xFF46464F),
    surfaceContainerLow = Color(0xFFF8F8FC),
    surfaceContainer = Color(0xFFF4F4FA),
    surfaceContainerHigh = Color(0xFFF0F0F7),
    outline = Color(0xFF777680),
    outlineVariant = Color(0xFFC7C5D0),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
)

/** The app's material3 theme: a light scheme built on the brand indigo. */
@Composable
fun WaterTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = WaterColors, content = content)
}
