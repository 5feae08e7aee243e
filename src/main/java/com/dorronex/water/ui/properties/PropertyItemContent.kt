/*
 * Draws one property row from left to right: an apartment icon on a tinted rounded tile, then the
 * item's name above a smaller subtitle, then a trailing arrow. The subtitle is built at
 * composition time from the location and a pluralized meter count. Colours and text styles come
 * from MaterialTheme, so the row follows the current theme.
 */
package com.dorronex.water.ui.properties

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Apartment
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorronex.water.data.api.PropertyListItem
import com.dorronex.water.ui.theme.Shapes
import com.dorronex.water.ui.theme.Spacing

internal class PropertyItemContent(
    private val item: PropertyListItem,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(Spacing.md),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 38dp tile with a 20dp icon centred inside, which leaves 9dp of tinted
            // background on every side.
            Box(
                modifier =
                    Modifier
                        .size(38.dp)
                        .background(
                            MaterialTheme.colorScheme.primaryContainer,
                            RoundedCornerShape(Shapes.md),
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null, so accessibility services treat this icon as
                // decoration and skip it.
                Icon(
                    imageVector = Icons.Outlined.Apartment,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }

            // weight(1f) makes this column take all the width left between the icon tile and the
            // arrow, which pushes the arrow to the row's end.
            Column(
                modifier = Modifier.weight(1f).padding(start = Spacing.sm),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Singular only for exactly 1: a count of 1 gives "1 meter", while 0 gives "0
                // meters" and 3 gives "3 meters".
                val meterCount = "${item.meterCount} meter${if (item.meterCount == 1) "" else "s"}"
                // Blank locations are left out of the subtitle
                val subtitle =
                    listOfNotNull(
                        item.location.takeIf { it.isNotBlank() },
                        meterCount,
                    ).joinToString(" · ")
                // Example: location "Block A" with 2 meters gives "Block A · 2 meters", while a
                // blank location gives just "2 meters".
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The arrow is auto-mirrored, so it points the other way in right-to-left layouts; it
            // is decorative, and this row sets no click handler.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
