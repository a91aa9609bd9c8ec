/*
 * Renders a PIN change form from two masked numeric inputs that write into state the caller owns,
 * so typed values and the last message survive recomposition. The button passes both values to the
 * Api and shows the outcome as a note.
 */
package com.calrobex.bridgehr.field

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Input

@Composable
internal fun ColumnScope.MorePinContent(api: Api, curState: MutableState<String>, newState: MutableState<String>, msgState: MutableState<String>) {
    Input(curState.value, { value -> curState.value = value }, label = "Current PIN", keyboard = KeyboardType.NumberPassword, secure = true)
    Input(newState.value, { value -> newState.value = value }, label = "New PIN (4+ digits)", keyboard = KeyboardType.NumberPassword, secure = true)
    Btn("Change PIN", "primary", modifier = Modifier.fillMaxWidth()) {
        // Both fields are cleared only after the call returns without throwing. On any exception
        // the typed values stay in place and errorText(e) becomes the message.
        try { api.changePassword(curState.value, newState.value); msgState.value = "PIN changed. Other devices are signed out."; curState.value = ""; newState.value = "" } catch (e: Exception) { msgState.value = errorText(e) }
    }
    // The note shows only while a message is set, so an empty string hides it.
    if (msgState.value.isNotEmpty()) { Note(msgState.value, null) }
}
