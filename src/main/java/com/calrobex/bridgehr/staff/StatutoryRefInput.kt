/*
 * Single-line text field bound to the statutory reference state, read through statutoryRef.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calrobex.bridgehr.ui.Input

@Composable
fun StatutoryRefInput(refState: MutableState<String>) {
    val text = statutoryRef(refState)
    // Remembered once, this handler writes each edit back into refState.
    val onChange = remember { { value: String -> setStatutoryRef(refState, value) } }
    Input(text, onChange, singleLine = true)
}
