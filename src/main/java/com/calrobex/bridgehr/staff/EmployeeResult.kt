/*
 * Renders the employee search hit at the given index as a result row with the full name, staff
 * number and a context label; selecting it closes the search and navigates to that employee's view
 * page.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Ctx
import kotlinx.serialization.json.JsonObject

// Search result row for an employee: selecting it opens the employee.
class EmployeeResult(
    val items: List<JsonObject>,
    val app: Ctx,
    val onClose: () -> Unit
) {
    @Composable
    operator fun invoke(
                scope: LazyItemScope,
                index: Int
                ) {
        val emp = items[index]

        val name = "${str(emp, "first_name")} ${str(emp, "last_name")}"
        val sub = str(emp, "staff_no")
        // Bridge users see the tenant label; others see the site label, or the job title when the
        // site label is empty.
        val meta = if (app.me.isBridge) {
            str(emp, "tenant_id__label")
        } else {
            str(emp, "site_id__label").ifEmpty { str(emp, "job_title") }
        }
        ResultRow(name, sub, meta) {
            // Closes the search before navigating.
            onClose()
            app.go("/employees/view/${int(emp, "id")}")
        }
    }
}
