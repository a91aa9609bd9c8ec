/*
 * Navigates the app to the payees route when invoked.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

internal class OpenPayees(
    private val app: Ctx,
) {
    suspend operator fun invoke() {
        app.go("/payees")
    }
}
