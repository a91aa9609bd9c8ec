/*
 * Sets the shared open flag to false; LeaveRequestsOpen sets it true.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

internal class LeaveRequestsClose(
    private val open: MutableState<Boolean>,
) {
    suspend operator fun invoke() { open.value = false }
}
