/*
 * Shows a modal dialog that collects a one-time code and hands it to the caller. The typed code
 * lives in local state. It reaches the caller through onSubmit, either from the input's completion
 * callback or from the confirm button. The caller drives busy and error: busy blocks dismissal,
 * resend and cancel and is passed to the button as its loading flag, while a non-null error marks
 * the input and shows a message.
 */
package com.dorronex.water.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.dorronex.water.ui.theme.Shapes
import com.dorronex.water.ui.theme.Spacing

/** A reusable dialog asking for a 6-digit code. [onSubmit] receives the entered digits. */
@Composable
fun OtpActionDialog(
    title: String,
    description: String,
    busy: Boolean,
    error: String?,
    confirmLabel: String,
    onSubmit: (code: String) -> Unit,
    onDismiss: () -> Unit,
    onResend: (() -> Unit)? = null,
) {
    // remember keeps the digits across recompositions, and they are dropped once the dialog leaves
    // composition. Nothing here clears them after a failed submit, so they stay until the user
    // edits them.
    var code by remember { mutableStateOf("") }
    // A back press or outside tap is ignored while busy, so the dialog cannot close mid-request;
    // Cancel is disabled under the same condition.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Surface(
            shape = RoundedCornerShape(Shapes.lg),
            color = Color.White,
            tonalElevation = 0.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(Spacing.xl),
            ) {
                // A 40dp box with a pill-radius background forms a round badge, and the 20dp icon
                // sits centred inside it.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(
                            MaterialTheme.colorScheme.primaryContainer,
                            RoundedCornerShape(Shapes.pill),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Outlined.VerifiedUser,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Spacer(Modifier.size(Spacing.sm))
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.size(Spacing.xxs))
                Text(description, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.size(Spacing.md))
                // Completion submits only when not busy, so finishing the code while a request is
                // running does not send it again.
                OtpInput(
                    value = code,
                    onValueChange = { code = it },
                    isError = error != null,
                    onCompleted = { if (!busy) onSubmit(code) },
                )
                // The spacer sits inside the let, so neither the gap nor the message takes space
                // when error is null.
                error?.let {
                    Spacer(Modifier.size(Spacing.sm))
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                Spacer(Modifier.size(Spacing.md))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The resend button exists only when onResend is given. The weighted spacer
                    // pushes Cancel to the right end in both cases.
                    onResend?.let {
                        TextButton(onClick = it, enabled = !busy) { Text("Resend code") }
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") }
                }
                // Stays disabled until the code length equals OTP_LENGTH. For example, a length of
                // five or fewer leaves it disabled when OTP_LENGTH is six.
                DorronexButton(
                    text = confirmLabel,
                    onClick = { onSubmit(code) },
                    enabled = code.length == OTP_LENGTH,
                    loading = busy,
                )
            }
        }
    }
}
