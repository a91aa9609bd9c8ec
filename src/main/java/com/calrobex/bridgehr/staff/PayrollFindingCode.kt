/*
 * Renders a payroll finding's code as Text: str reads the string under "code" from the finding,
 * and label turns it into the text shown.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.str

import kotlinx.serialization.json.JsonObject

@Composable
internal fun PayrollFindingCode(f: JsonObject) {
    Text(label(str(f, "code")))
}
