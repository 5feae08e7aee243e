/*
 * Renders two brand images from drawable resources: a logo sized by a caller-chosen Dp, and an app
 * icon clipped to rounded corners whose radius scales with its size. Each one applies the caller's
 * modifier before its own size.
 */
package com.dorronex.water.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorronex.water.R

/**
 * Logotipo de marca a partir del drawable `ic_water_logo`.
 */
@Composable
fun Logo(
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    Image(
        painter = painterResource(R.drawable.ic_water_logo),
        contentDescription = "Aquora Drops",
        modifier = modifier.size(size),
    )
}

/**
 * Icono de la app (`ic_app_icon`) con esquinas redondeadas
 * proporcionales al tamaño.
 */
@Composable
fun AppIcon(
    size: Dp = 64.dp,
    modifier: Modifier = Modifier,
) {
    // The corner radius is 24% of the side, so 64.dp gives a 15.36.dp radius, and the rounding
    // keeps the same proportion at any size.
    Image(
        painter = painterResource(R.drawable.ic_app_icon),
        contentDescription = "Aquora",
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.24f)),
    )
}
