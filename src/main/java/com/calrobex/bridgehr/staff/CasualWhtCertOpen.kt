/*
 * Navigates to one payee's certificate route and reads the period only when the action runs.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

// Opens the certificate route for this payee.
internal class CasualWhtCertOpen(
    private val app: Ctx,
    private val r: JsonObject,
    private val period: androidx.compose.runtime.MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A payee_id of 42 gives /casual/wht-certificate/42?period= followed by the current period
        // text.
        app.go("/casual/wht-certificate/${int(r, "payee_id")}?period=${period.value}")
    }
}
