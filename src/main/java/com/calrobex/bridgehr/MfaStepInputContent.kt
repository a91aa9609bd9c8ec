/*
 * Renders a numeric code input bound to state the caller owns, and launches verification of that
 * code, tied to the given token, in the caller's coroutine scope. Edits are cleaned before they
 * are stored, and each edit also blanks errorState. Submit passes the token, both callbacks and
 * the three states on to mfaStepVerify.
 */
package com.calrobex.bridgehr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.ui.Input
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Code field of the MFA step: keeps only digits and spaces, at most 7
// characters; submitting verifies the code.
internal class MfaStepInputContent(
    private val scope: CoroutineScope,
    private val api: Api,
    private val token: String,
    private val onDone: () -> Unit,
    private val onCancel: () -> Unit,
    private val codeState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Filtering runs before the length cut, so pasting "12-34 56x" keeps "1234 56", exactly
        // seven characters; the Number keyboard is only a hint, so pasted text still goes through
        // this filter.
        Input(
            value = codeState.value,
            onChange = { value: String ->
                codeState.value =
                    value.filter { it.isDigit() || it == ' ' }
                        .take(7)
                errorState.value = ""
            },
            keyboard = KeyboardType.Number,
            autoFocus = true,
            onSubmit = {
                scope.launch {
                    // Arguments follow mfaStepVerify's parameter order, which differs from the
                    // constructor's: codeState comes after busyState here.
                    mfaStepVerify(
                        api,
                        token,
                        onDone,
                        onCancel,
                        busyState,
                        codeState,
                        errorState,
                    )
                }
            },
        )
    }
}
