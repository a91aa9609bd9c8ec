/*
 * Mirrors the current-password input for the new password, writing each edit into newPw and
 * checking the "new" error key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Input

// New-password input.
@Composable
fun NewPasswordInput(newPw: MutableState<String>, errs: MutableState<Map<String, String>>) {
    Input(
        newPw.value,
        { newPw.value = it },
        secure = true,
        invalid = errs.value["new"] != null,
    )
}
