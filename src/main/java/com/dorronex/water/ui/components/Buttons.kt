/*
 * Shared Compose buttons and a yes/cancel dialog, with rounded corners of Shapes.md. The primary
 * button fills the width and swaps in a spinner while it is loading. The secondary button has no
 * width rule of its own. Both buttons get a 48dp minimum height. The dialog only reports clicks,
 * and the caller decides when it closes.
 */
package com.dorronex.water.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorronex.water.ui.theme.Shapes
import com.dorronex.water.ui.theme.Spacing

/**
 * The primary, full-width action button. While [loading] it shows a small progress indicator
 * next to [text] and ignores clicks; [icon] is drawn after the text.
 */
@Composable
fun DorronexButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: (@Composable () -> Unit)? = null,
) {
    // enabled is passed as enabled && !loading. For example, enabled=true with loading=true gives
    // false, so the button takes Material's disabled colours while loading.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(Shapes.md),
    ) {
        if (loading) {
            // Inside a Button, LocalContentColor is the button's own content colour, so the
            // spinner matches the label in both the enabled and disabled states.
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(Spacing.sm))
        }
        // A long label stays on one line and ends in an ellipsis instead of wrapping.
        Text(text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        icon?.let {
            Spacer(Modifier.width(Spacing.xs))
            it()
        }
    }
}

/** The outlined secondary button; [icon] is drawn after the [label]. */
@Composable
fun DorronexSecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    // This button has no fillMaxWidth, so it takes its content width unless the caller's modifier
    // widens it.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        shape = RoundedCornerShape(Shapes.md),
    ) {
        Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        icon?.let {
            Spacer(Modifier.width(Spacing.xs))
            it()
        }
    }
}

/**
 * A yes/cancel question. [onConfirm] and [onDismiss] are the caller's to close the dialog with; a
 * [destructive] action gets an error-coloured confirm button.
 */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                colors = if (destructive) {
                    // Only the confirm label turns error-coloured for a destructive action; Cancel
                    // keeps the default text button colours.
                    ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                } else {
                    ButtonDefaults.textButtonColors()
                },
            ) { Text(confirmLabel, fontWeight = FontWeight.SemiBold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
