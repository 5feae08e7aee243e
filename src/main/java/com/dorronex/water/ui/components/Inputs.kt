package com.dorronex.water.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.dorronex.water.ui.theme.Shapes
import com.dorronex.water.ui.theme.Spacing

/** Digits in an emailed one-time code. */
internal const val OTP_LENGTH = 6

/**
 * The app's single-line, full-width text field. An [isPassword] field hides its text and uses the
 * password keyboard; otherwise [keyboardType] picks the keyboard.
 */
@Composable
fun DorronexTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    isPassword: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        leadingIcon = leadingIcon,
        singleLine = true,
        shape = RoundedCornerShape(Shapes.md),
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (isPassword) KeyboardType.Password else keyboardType,
            imeAction = imeAction,
        ),
    )
}

/**
 * A 6-digit code entry drawn as six boxes. Only digits are kept, at most six, on a numeric
 * keyboard; [onCompleted] gets the code when the sixth digit is entered. With [autoFocus] the
 * field takes focus when first shown.
 */
@Composable
fun OtpInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    autoFocus: Boolean = true,
    onCompleted: ((String) -> Unit)? = null,
) {
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    BasicTextField(
        value = value,
        onValueChange = { typed ->
            val digits = typed.filter { it.isDigit() }.take(OTP_LENGTH)
            if (digits != value) {
                onValueChange(digits)
                if (digits.length == OTP_LENGTH) onCompleted?.invoke(digits)
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focus)
            .onFocusChanged { focused = it.isFocused },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        // The six boxes stand in for the inner text field; the text itself is drawn in them.
        decorationBox = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                repeat(OTP_LENGTH) { i ->
                    val colors = MaterialTheme.colorScheme
                    val border = when {
                        isError -> colors.error
                        focused && i == value.length.coerceAtMost(OTP_LENGTH - 1) -> colors.primary
                        else -> colors.outline
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .height(52.dp)
                            .border(if (border == colors.outline) 1.dp else 2.dp, border, RoundedCornerShape(Shapes.sm)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            value.getOrNull(i)?.toString().orEmpty(),
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.onSurface,
                        )
                    }
                }
            }
        },
    )
}
