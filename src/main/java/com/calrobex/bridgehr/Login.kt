/*
 * Shows a sign-in form and, when the server asks for a second factor, replaces it with a
 * code-entry step. LoginScreen keeps the login, password, error, busy flag and MFA challenge in
 * remembered state and passes those holders to loginScreenSubmit. That helper calls api.login and
 * either finishes through onDone or stores the response as the challenge, which makes the next
 * composition draw MfaStep instead. MfaStep reads the token and method from that challenge, and
 * mfaStepVerify checks a six-digit code with api.verifyMfa. Both suspend helpers return early
 * while the busy flag is set and clear it in finally, so a repeated tap during a call does
 * nothing.
 */
package com.calrobex.bridgehr

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Input
import com.calrobex.bridgehr.ui.LinkBtn
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.QfLogo
import com.calrobex.bridgehr.ui.boxed
import com.calrobex.bridgehr.ui.display
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Sign-in screen and its MFA second step (sent code or authenticator app). */

@Composable
fun LoginScreen(api: Api, onDone: () -> Unit, onForgot: (() -> Unit)? = null, onActivate: (() -> Unit)? = null) {
    // Each value is kept as a MutableState holder as well as a delegated var, because the shared
    // helpers take the holders and write their results back through them.
    val loginState = remember { mutableStateOf("") }
    var login by loginState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val errState = remember { mutableStateOf("") }
    var err by errState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val scope = rememberCoroutineScope()
    // null → normal form; set → second step.
    val mfaState = remember { mutableStateOf<JsonObject?>(null) }
    var mfa by mfaState

    // Both the keyboard submit action (launched in the remembered scope) and the button come here.
    // The helper re-checks for blank fields and the busy flag, so a keyboard submit with an empty
    // login is ignored even though nothing disables the keyboard action.
    suspend fun submit() = loginScreenSubmit(api, onDone, loginState, passwordState, busyState, mfaState, errState)

    // While a challenge is set, the early return skips the form. Cancelling clears the challenge
    // and the password but keeps the login text, so the user returns to a filled-in email field
    // and only has to retype the password.
    mfa?.let { ch -> MfaStep(api, ch, onDone, { mfa = null; password = "" }); return }

    StatusBarIcons(true)
    Column(
        Modifier.fillMaxSize().background(Qf.paper).verticalScroll(rememberScrollState())
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = 20.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(28.dp))
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)).background(Color.White)
                .border(1.5.dp, Qf.gold, RoundedCornerShape(18.dp)).padding(6.dp),
            contentAlignment = Alignment.TopStart,
        ) { QfLogo(Modifier.fillMaxSize()) }
        Spacer(Modifier.height(12.dp))
        Text("QF HRM", color = Qf.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = display)
        Text("by Example Corp", color = Qf.inkSoft, fontSize = 13.sp)
        Spacer(Modifier.height(24.dp))

        Column(Modifier.fillMaxWidth().widthIn(max = 440.dp).boxed(14.dp, borderColor = Qf.goldLine).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Sign in", color = Qf.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = display)
            Field("Email or phone") {
                Input(
                    login,
                    {
                        // Editing either field clears the error, so a stale failure message
                        // disappears as soon as the user starts correcting input.
                        login = it; err = ""
                    },
                    keyboard = KeyboardType.Email
                )
            }
            // Errors from both the API and the network appear only under the password field. An
            // empty string maps to null, so Field shows no error line.
            Field("Password or PIN", err.ifEmpty { null }) {
                Input(
                    password,
                    {
                        password = it; err = ""
                    },
                    secure = true,
                    onSubmit = { scope.launch { submit() } },
                )
            }
            if (onForgot != null) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    LinkBtn("Forgot password?", onClick = onForgot)
                }
            }
            // This enabled rule mirrors the guard in loginScreenSubmit, so the button and the
            // keyboard path accept the same input.
            Btn(
                if (busy) "Signing in…" else "Sign in", "primary",
                enabled = !login.isBlank() && !password.isBlank() && !busy,
                modifier = Modifier.fillMaxWidth(),
                onClick = { submit() },
            )
        }
        Spacer(Modifier.height(16.dp))
        if (onActivate != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("First time here? ", color = Qf.inkSoft, fontSize = 13.5.sp)
                LinkBtn("Activate your account", fontSize = 13.5.sp, onClick = onActivate)
            }
        }
        Text(
            "Field staff: your first PIN is the last 4 digits of your ID number.",
            Modifier.padding(top = 6.dp).widthIn(max = 440.dp), color = Qf.inkFaint, fontSize = 12.5.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        Text("QF HRM 2.0", color = Qf.inkFaint, fontSize = 11.5.sp)
    }
}

/**
 * Code-entry step for one MFA challenge; onCancel returns control to LoginScreen, which clears the
 * challenge and the password.
 */
@Composable
private fun MfaStep(api: Api, challenge: JsonObject, onDone: () -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val errState = remember { mutableStateOf("") }
    val err by errState
    // The initial hint is set once, when the step is first composed. It is filled only if the
    // challenge has sent_to; otherwise it is empty, so the generic prompt below is shown.
    val infoState = remember { mutableStateOf(if (has(challenge, "sent_to")) "We sent a code to ${str(challenge, "sent_to")}." else "") }
    var info by infoState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val token = str(challenge, "mfa_token")
    // A method of "totp" means an authenticator app. It changes the prompt text and hides the
    // resend link, since no code is sent.
    val isApp = str(challenge, "method") == "totp"

    suspend fun verify() = mfaStepVerify(api, token, onDone, onCancel, busyState, codeState, errState)

    StatusBarIcons(true)
    Column(
        Modifier.fillMaxSize().background(Qf.paper).verticalScroll(rememberScrollState())
            .statusBarsPadding().imePadding().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            Modifier.size(52.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
                .border(1.5.dp, Qf.gold, RoundedCornerShape(12.dp)).padding(4.dp),
            contentAlignment = Alignment.TopStart,
        ) { QfLogo(Modifier.fillMaxSize()) }
        Column(Modifier.fillMaxWidth().widthIn(max = 520.dp).boxed(14.dp).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("Enter your code", color = Qf.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = display)
            // For example, a challenge with method "totp" always shows the app prompt, whatever
            // the info text holds. Otherwise the info text is shown, falling back to the generic
            // sentence when it is empty.
            Text(
                if (isApp) "Open your authenticator app and enter the 6-digit code for QF HRM." else info.ifEmpty { "Enter the 6-digit code we sent you." },
                color = Qf.inkFaint, fontSize = 14.sp,
            )
            Field("6-digit code", err.ifEmpty { null }) {
                Input(
                    code,
                    { code = it },
                    keyboard = KeyboardType.Number,
                    onSubmit = { scope.launch { verify() } },
                )
            }
            Btn(
                if (busy) "Checking…" else "Sign in", "primary",
                enabled = !busy && code.replace(" ", "").length == 6,
                modifier = Modifier.fillMaxWidth(),
                onClick = { verify() },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                if (!isApp) {
                    // The info line is cleared before resending, so the old destination text is
                    // replaced by the generic prompt until the new destination or the error lands.
                    LinkBtn("Send a new code", onClick = { scope.launch { info = ""; mfaStepResend(api, token, infoState) } })
                }
                LinkBtn("Use another account", onClick = onCancel)
            }
        }
    }
}

/** The sign-in step of [LoginScreen], over its state holders (also used by [LoginScreenPasswordContent]). */
internal suspend fun loginScreenSubmit(
    api: Api,
    onDone: () -> Unit,
    loginState: MutableState<String>,
    passwordState: MutableState<String>,
    busyState: MutableState<Boolean>,
    mfaState: MutableState<JsonObject?>,
    errorState: MutableState<String>,
) {
    val login by loginState
    val password by passwordState
    var busy by busyState
    var mfa by mfaState
    var err by errorState
    // When the input is blank or a call is already running, the function returns without touching
    // the error or the busy flag.
    if (login.isBlank() || password.isBlank() || busy) return
    busy = true
    try {
        // Only the login is trimmed; the password is sent exactly as typed, so leading or trailing
        // spaces are part of it.
        val res = api.login(login.trim(), password)
        // If bool reports mfa_required, the whole response becomes the challenge that MfaStep
        // reads its mfa_token, method and sent_to from; otherwise sign-in is complete.
        if (bool(res, "mfa_required")) mfa = res else onDone()
    } catch (e: ApiError) {
        // The ApiError message is shown as is, with a fixed fallback when it is null. Any other
        // exception is turned into text by errorText.
        err = e.message ?: "Sign-in failed."
    } catch (e: Exception) {
        err = errorText(e)
    } finally {
        // Clearing busy in finally re-enables the form after every outcome, including failures.
        busy = false
    }
}

/** The code check of the MFA step, over its state holders (also used by [MfaStepInputContent]). */
internal suspend fun mfaStepVerify(
    api: Api,
    token: String,
    onDone: () -> Unit,
    onCancel: () -> Unit,
    busyState: MutableState<Boolean>,
    codeState: MutableState<String>,
    errorState: MutableState<String>,
) {
    var busy by busyState
    val code by codeState
    var err by errorState
    if (busy || code.replace(" ", "").length != 6) return
    // The previous error is cleared before the request, so an old mismatch message does not stay
    // up while the new code is being checked.
    busy = true; err = ""
    try {
        // The code is sent with spaces removed. onDone runs only if verifyMfa returns without
        // throwing.
        api.verifyMfa(token, code.replace(" ", "")); onDone()
    } catch (e: ApiError) {
        err = e.message ?: "That code doesn't match."
        // An expired challenge sends the user back to the sign-in form.
        if (e.status == 401 && (e.message ?: "").contains("took too long")) {
            // The 1800 ms pause keeps the error visible before the form returns. Because finally
            // runs only after the pause, busy stays true during it and the button stays disabled.
            delay(1800); onCancel()
        }
    } catch (e: Exception) {
        // Non-API failures only show text and leave the user on this step to retry.
        err = errorText(e)
    } finally {
        busy = false
    }
}
