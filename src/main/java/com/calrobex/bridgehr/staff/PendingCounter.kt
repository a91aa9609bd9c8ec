/*
 * Refreshes the pending count via countPending; unlike MeLoader, any exception it throws
 * propagates to the caller.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableIntState
import com.calrobex.bridgehr.Api

internal class PendingCounter(private val api: Api, private val pending: MutableIntState) {
    suspend operator fun invoke() {
        countPending(api, pending)
    }
}
