/*
 * Binds a password input to MutableState holders that the caller owns, and starts sign-in in the
 * caller's coroutine scope. Each edit stores the new text and blanks errorState. Each submit
 * launches a new coroutine that gets every shared state, so updates to the login, busy, MFA and
 * error states land where the screen reads them.
 */
package com.calrobex.bridgehr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.PasswordInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Password field of the login screen; typing clears the error and
// submitting starts the sign-in.
internal class LoginScreenPasswordContent(
    private val scope: CoroutineScope,
    private val api: Api,
    private val onDone: () -> Unit,
    private val passwordState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val loginState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val mfaState: MutableState<JsonObject?>,
) {
    @Composable
    operator fun invoke() {
        PasswordInput(
            value = passwordState.value,
            onValueChange = { value: String ->
                passwordState.value = value
                errorState.value = ""
            },
            onSubmit = {
                scope.launch {
                    // Arguments follow loginScreenSubmit's parameter order, not the constructor's;
                    // loginState and passwordState share a type, so swapping them would still
                    // compile.
                    loginScreenSubmit(
                        api,
                        onDone,
                        loginState,
                        passwordState,
                        busyState,
                        mfaState,
                        errorState,
                    )
                }
            },
        )
    }
}
