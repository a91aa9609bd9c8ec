/*
 * Provides the base controls the other screens build on: a rounded bordered box, a button that
 * runs a suspending action, text links, a labelled form row and a text input. Btn and Input take
 * their colours from Qf, and boxed is reused by the cards and pickers elsewhere in the package.
 * Each Btn keeps its own running flag, which keeps it disabled until its current action ends.
 * Input connects an optional submit callback to the keyboard's Go key.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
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
 * Button; [onClick] (or [onAsync]) may suspend, and the button stays disabled while it runs, so a
 * second tap cannot start it twice. Variants ([variant], or the flags [primary], [ghost], [soft],
 * [outline]): "primary", "danger", "ok", "ghost", "soft", or plain. [small] is the
 * compact size, [width] fills the row, [busy] disables it, [locked] marks it with a lock.
 */
@Composable
fun Btn(
    text: String,
    variant: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    ghost: Boolean = false,
    soft: Boolean = false,
    outline: Boolean = false,
    small: Boolean = false,
    width: Boolean = false,
    disabled: Boolean = false,
    busy: Boolean = false,
    locked: Boolean = false,
    onAsync: (suspend () -> Unit)? = null,
    onClick: suspend () -> Unit = {},
) {
    // The scope belongs to this composition, so an action still running is cancelled when the
    // button leaves the screen; the finally below still clears running.
    val scope = rememberCoroutineScope()
    // Per-button state: true from the moment a tap launches the action until that action returns
    // or throws.
    var running by remember { mutableStateOf(false) }
    // An explicit variant wins over the flags; otherwise the first true flag in the order primary,
    // ghost, soft, outline is used, so ghost = true with soft = true gives "ghost". With nothing
    // set, v is null and the plain style applies.
    val v = variant ?: listOf("primary" to primary, "ghost" to ghost, "soft" to soft, "outline" to outline).firstOrNull { it.second }?.first
    // Only small changes the size; it sets the minimum height, the padding and the font size
    // below.
    val compact = small
    // Any variant not listed here, "outline" included, falls to the plain white style with ink
    // text.
    val (bg, fg) = when (v) {
        "primary" -> Qf.brand to Qf.surface
        "danger" -> Qf.danger to Qf.surface
        "ok" -> Qf.ok to Qf.surface
        "ghost" -> Color.Transparent to Qf.ink
        "soft" -> Qf.accentSoft to Qf.accent
        else -> Qf.surface to Qf.ink
    }
    // onAsync, when given, replaces onClick. Setting running before the call and clearing it in
    // finally keeps the button disabled for the whole suspend, even when the action throws. The
    // border is drawn only when the text colour is Qf.ink, which means ghost and plain buttons. A
    // disabled ghost button keeps its transparent background instead of turning grey.
    Button(
        onClick = { scope.launch { running = true; try { (onAsync ?: onClick)() } finally { running = false } } },
        modifier = (if (width) modifier.fillMaxWidth() else modifier).then(if (compact) Modifier.heightIn(min = 32.dp) else Modifier),
        enabled = enabled && !disabled && !busy && !running,
        shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = bg, contentColor = fg,
            disabledContainerColor = if (bg == Color.Transparent) bg else Qf.surface2, disabledContentColor = Qf.inkFaint,
        ),
        border = if (fg == Qf.ink) androidx.compose.foundation.BorderStroke(1.dp, Qf.line) else null,
        contentPadding = if (compact) PaddingValues(horizontal = 10.dp, vertical = 4.dp) else PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    ) { Text(if (locked) "\uD83D\uDD12 $text" else text, fontWeight = FontWeight.SemiBold, fontSize = if (compact) 13.sp else 14.sp) }
}

/** The positional form of some callers: text, variant, small, disabled, icon (unused), modifier, onClick. */
@Composable
fun Btn(text: String, variant: String?, small: Boolean, disabled: Boolean, icon: String?, modifier: Modifier?, onClick: suspend () -> Unit) =
    Btn(text, variant, modifier = modifier ?: Modifier, small = small, disabled = disabled, onClick = onClick)

/** Text link. */
@Composable
fun LinkBtn(text: String, fontSize: TextUnit = 14.sp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The clickable goes after the caller's modifier, so any padding the caller passes also
    // becomes part of the tap area.
    Text(text, modifier.clickable(onClick = onClick), color = Qf.accent, fontSize = fontSize, fontWeight = FontWeight.SemiBold)
}

/**
 * A LinkBtn at its default 14sp size.
 */
@Composable
fun TextBtn(text: String, onClick: () -> Unit) = LinkBtn(text, onClick = onClick)

/** A labelled form row: label, the input, then the error (or the help line). */
@Composable
fun Field(label: String, error: String? = null, help: String? = null, content: @Composable () -> Unit) {
    // Label, input and message sit 5dp apart. The message line is left out entirely rather than
    // kept as an empty gap.
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, color = Qf.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // The caller's input is drawn between the label and the message line, so any composable
        // can be used as the field.
        content()
        // An error hides the help line. If both are null or empty, nothing is drawn under the
        // input.
        if (!error.isNullOrEmpty()) Text(error, color = Qf.danger, fontSize = 12.5.sp)
        else if (!help.isNullOrEmpty()) Text(help, color = Qf.inkFaint, fontSize = 12.5.sp)
    }
}

/** Text input; [onSubmit] runs on the keyboard's action key. */
@Composable
fun Input(
    value: String?,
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
    invalid: Boolean = false,
    mono: Boolean = false,
    singleLine: Boolean = !multiline,
) {
    // Remembered so that the same requester stays attached across recompositions.
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once, when the input enters composition with autoFocus set.
    // runCatching swallows a failed focus request instead of letting it crash the screen.
    if (autoFocus) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // A null value is shown as empty text. With no onChange, typed text is dropped, because the
    // shown value never changes. secure switches only the plain Text keyboard to Password and
    // keeps any other keyboard type. The Go key is offered only when onSubmit is given, and the
    // onGo action fires only for that key.
    OutlinedTextField(
        value = value.orEmpty(),
        onValueChange = { onChange?.invoke(it) },
        modifier = modifier.fillMaxWidth().focusRequester(focus),
        enabled = enabled,
        label = label?.let { { Text(it) } },
        placeholder = placeholder?.let { { Text(it, color = Qf.inkFaint) } },
        textStyle = if (mono) LocalTextStyle.current.copy(fontFamily = com.calrobex.bridgehr.ui.mono) else LocalTextStyle.current,
        isError = invalid,
        singleLine = singleLine,
        visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (secure && keyboard == KeyboardType.Text) KeyboardType.Password else keyboard,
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
