/*
 * Sets the shared open flag to true; LeaveRequestsClose sets it false.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

internal class LeaveRequestsOpen(
    private val open: MutableState<Boolean>,
) {
    suspend operator fun invoke() { open.value = true }
}
