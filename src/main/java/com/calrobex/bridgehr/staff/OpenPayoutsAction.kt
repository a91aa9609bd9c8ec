/*
 * Sends the app to the payouts route through its context, suspending until go returns.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

internal class OpenPayoutsAction(val app: Ctx)

// Opens the payouts list.
internal suspend operator fun OpenPayoutsAction.invoke() { app.go("/payouts") }
