/*
 * Shows an account's "checker_roles" as one Small line, with each role mapped through label and
 * joined by a comma and space.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.strings
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.Small
import kotlinx.serialization.json.JsonObject

/**
 * An empty role list joins to an empty string.
 */
internal val AdminCheckerRoles: @Composable (JsonObject) -> Unit = { a ->
    Small(strings(a, "checker_roles").joinToString(", ") { label(it) }, color = Qf.ink)
}
