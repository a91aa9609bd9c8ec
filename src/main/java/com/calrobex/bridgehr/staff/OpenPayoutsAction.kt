package com.calrobex.bridgehr.staff

// Opens the payouts list.
internal suspend operator fun OpenPayoutsAction.invoke() { app.go("/payouts") }
