/*
 * Sends the Ctx to the "/payroll" route through its go navigation.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

internal suspend fun Ctx.goToPayroll() {
    go("/payroll")
}
