/*
 * Binds a masked input to the current-password state and marks it invalid when errs has a
 * "current" key.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Input

// Current-password input.
@Composable
fun CurrentPasswordInput(currentPw: MutableState<String>, errs: MutableState<Map<String, String>>) {
    Input(
        currentPw.value,
        { currentPw.value = it },
        secure = true,
        invalid = errs.value["current"] != null,
    )
}
