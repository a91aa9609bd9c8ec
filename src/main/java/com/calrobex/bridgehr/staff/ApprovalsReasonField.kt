/*
 * Edits the shared reason text in a TextArea with multi set. Each change writes straight into
 * reason, which the Reject button reads.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.TextArea

private class ApprovalsReasonField(
    private val reason: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextArea(reason.value, onChange = { reason.value = it }, multi = true)
    }
}
