/*
 * Runs loadMe on the shared state and discards any exception, so load failures never reach
 * callers.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.ui.Me

internal class MeLoader(private val api: Api, private val me: MutableState<Me>) {
    suspend operator fun invoke() {
        runCatching { loadMe(api, me) }
    }
}
