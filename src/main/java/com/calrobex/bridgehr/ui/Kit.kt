package com.calrobex.bridgehr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Rounded white box with a hairline border. */
fun Modifier.boxed(radius: Dp = 10.dp, borderColor: Color = Qf.line): Modifier =
    clip(RoundedCornerShape(radius)).background(Qf.surface).border(1.dp, borderColor, RoundedCornerShape(radius))

/**
 * Button; [onClick] may suspend, and the button stays disabled while it runs, so a second tap
 * cannot start it twice. Variants: "primary", "danger", "ok", "ghost", or plain.
 */
@Composable
fun Btn(
    text: String,
    variant: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var running by remember { mutableStateOf(false) }
    val (bg, fg) = when (variant) {
        "primary" -> Qf.brand to Qf.surface
        "danger" -> Qf.danger to Qf.surface
        "ok" -> Qf.ok to Qf.surface
        "ghost" -> Color.Transparent to Qf.ink
        else -> Qf.surface to Qf.ink
    }
    Button(
        onClick = { scope.launch { running = true; try { onClick() } finally { running = false } } },
        modifier = modifier,
        enabled = enabled && !running,
        shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bg, contentColor = fg,
            disabledContainerColor = if (bg == Color.Transparent) bg else Qf.surface2, disabledContentColor = Qf.inkFaint,
        ),
        border = if (variant == null || variant == "ghost") androidx.compose.foundation.BorderStroke(1.dp, Qf.line) else null,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) { Text(text, fontWeight = FontWeight.SemiBold, fontSize = 14.sp) }
}

/** Text link. */
@Composable
fun LinkBtn(text: String, fontSize: TextUnit = 14.sp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(text, modifier.clickable(onClick = onClick), color = Qf.accent, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
}

/** A labelled form row: label, the input, then the error (or the help line). */
@Composable
fun Field(label: String, error: String? = null, help: String? = null, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = Qf.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        content()
        if (!error.isNullOrEmpty()) Text(error, color = Qf.danger, fontSize = 12.5.sp)
        else if (!help.isNullOrEmpty()) Text(help, color = Qf.inkFaint, fontSize = 12.5.sp)
    }
}

/** Text input; [onSubmit] runs on the keyboard's action key. */
@Composable
fun Input(
    value: String,
    onChange: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
    enabled: Boolean = true,
    multiline: Boolean = false,
    autoFocus: Boolean = false,
    onSubmit: (() -> Unit)? = null,
    onValueChange: ((String) -> Unit)? = null,
    keyboardType: KeyboardType = keyboard,
) {
    val focus = remember { FocusRequester() }
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    OutlinedTextField(
        value = value,
        onValueChange = { (onChange ?: onValueChange)?.invoke(it) },
        modifier = modifier.fillMaxWidth().focusRequester(focus),
        enabled = enabled,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = Qf.inkFaint) } },
        singleLine = !multiline,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secure && keyboardType == KeyboardType.Text) KeyboardType.Password else keyboardType,
            imeAction = if (onSubmit != null) ImeAction.Go else ImeAction.Default,
        ),
        keyboardActions = KeyboardActions(onGo = { onSubmit?.invoke() }),
        shape = RoundedCornerShape(9.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Qf.accent, unfocusedBorderColor = Qf.line,
            focusedContainerColor = Qf.surface, unfocusedContainerColor = Qf.surface,
        ),
    )
}

/** Password input that submits on the keyboard's action key. */
@Composable
fun PasswordInput(value: String, onValueChange: (String) -> Unit, onSubmit: () -> Unit) =
    Input(value, onValueChange, secure = true, onSubmit = onSubmit)
