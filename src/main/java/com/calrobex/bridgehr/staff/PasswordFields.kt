/*
 * Lays out both password inputs, each in a Field labelled with its error message from errs, and
 * passes the same state holders down to the inputs.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Field

// Current and new password fields of the password form.
@Composable
fun PasswordFields(
    errs: MutableState<Map<String, String>>,
    currentPw: MutableState<String>,
    newPw: MutableState<String>,
) {
    Field("Current password", errs.value["current"]) { CurrentPasswordInput(currentPw, errs) }
    Field("New password", errs.value["new"]) { NewPasswordInput(newPw, errs) }
}
