/*
 * Suspend function object that sets the shared change state back to null when it is called.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState

private class AuditClearChange(private val change: MutableState<String?>) : suspend () -> Unit {
    override suspend operator fun invoke() {
        change.value = null
    }
}
