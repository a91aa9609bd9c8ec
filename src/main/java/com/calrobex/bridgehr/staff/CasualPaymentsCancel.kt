/*
 * Closes the casual payment form by clearing its add flag, sending nothing.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

class CasualPaymentsCancel(val add: MutableState<Boolean>): suspend () -> Unit {

    override suspend fun invoke() {
        add.value = false
    }
}
