/*
 * Leaves the P9 card screen through the Ctx's back navigation.
 */
package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.Ctx

internal suspend fun Ctx.p9CardBack() {
    back()
}
