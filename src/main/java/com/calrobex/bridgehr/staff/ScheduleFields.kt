/*
 * Lays out the schedule and pay-policy inputs of a staff form, each bound to one key in Form f.
 * Every control reads its current value through f.s or f.b and writes changes back with f.set, so
 * the form holds the only copy of these values. Each Select stores the first element of an option
 * pair and shows the second as its label.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.calrobex.bridgehr.ui.Check
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Select
import com.calrobex.bridgehr.ui.Small
import com.calrobex.bridgehr.ui.TimeInput

internal class ScheduleFields(private val f: Form, private val app: Ctx) : @Composable () -> Unit {
    @Composable override fun invoke() {
        Field("Work starts") { TimeInput(f.s("work_start")) { f.set("work_start" to it) } }
        Field("Work ends") { TimeInput(f.s("work_end")) { f.set("work_end" to it) } }
        Field("Working days per week", hint = "6 = Monday to Saturday") {
            // Options are built from 5, 6 and 7, so picking the second one stores the string "6"
            // and shows the label "6 days".
            Select(f.s("work_days"), listOf(5, 6, 7).map { it.toString() to "$it days" }, { f.set("work_days" to it) })
        }
        Field("Pay frequency") {
            Select(f.s("pay_frequency"), listOf("monthly" to "Monthly", "biweekly" to "Every two weeks", "weekly" to "Weekly"), { f.set("pay_frequency" to it) })
        }
        // The decimal keyboard lets a fractional multiplier such as 1.5 be typed.
        Field("Overtime rate, weekdays", hint = "Times the hourly rate") { FInput(f, "ot_weekday_rate", keyboard = KeyboardType.Decimal) }
        Field("Overtime rate, rest days & holidays") { FInput(f, "ot_rest_rate", keyboard = KeyboardType.Decimal) }
        Field("Field check-in outside the branch") {
            // Only two values can be stored here: "flag" or "refuse".
            Select(f.s("outzone_policy"),
                listOf("flag" to "Accept and send to supervisor for review", "refuse" to "Refuse it"),
                { f.set("outzone_policy" to it) })
        }
        Small("Field staff always take a selfie when checking in, so nobody can check in for someone else.",
            modifier = Modifier.padding(vertical = 4.dp))
        Check(f.b("client_approves_payroll"), { f.set("client_approves_payroll" to it) },
            "We approve each payroll before it's paid",
            sub = "${app.me.orgName("Your HR provider")} prepares it; your HR admin signs it off")
    }
}
