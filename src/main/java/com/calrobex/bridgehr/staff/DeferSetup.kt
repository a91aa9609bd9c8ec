package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

/** Mark setup as deferred and go to the dashboard. */
suspend fun deferSetup(app: Ctx) {
    // The flag is set before navigating, so the dashboard sees setup as deferred.
    app.setupLater.value = true
    // This function never clears the flag, so it stays set after navigating.
    app.go("/dashboard")
}
