/*
 * Renders a small icon button that copies a given string to the clipboard and confirms the copy
 * with a short toast.
 */
package com.dorronex.water.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

/**
 * The label is only the toast message; the icon's content description is always "Copy".
 */
@Composable
fun CopyButton(
    text: String,
    label: String = "Copied",
    modifier: Modifier = Modifier
) {
    // Both are read during composition and captured by the click lambda below.
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    // Each click overwrites the clipboard with the plain text, then shows the label.
    IconButton(
        onClick = {
            clipboard.setText(AnnotatedString(text))
            Toast.makeText(ctx, label, Toast.LENGTH_SHORT).show()
        },
        modifier = modifier.size(28.dp),
        content = { Icon(Icons.Outlined.ContentCopy, "Copy") }
    )
}
