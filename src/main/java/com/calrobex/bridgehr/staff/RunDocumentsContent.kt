/*
 * Renders a payroll run's document list as two Compose columns: employee and payroll documents
 * first, then statutory returns. Each row pairs a title and subtitle with a button. Its click
 * hands the run id, and for downloads the context and fname, to a helper. The isFinal flag is
 * passed to the P9 helper and locks the statutory CSV buttons.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Eyebrow
import com.calrobex.bridgehr.ui.download
import kotlinx.serialization.json.JsonObject

@Composable
fun RunDocumentsContent(
    r: JsonObject, app: Ctx, id: Int, isFinal: Boolean,
    context: Context, fname: String
) {
    val period = str(r, "period")
    Column {
        Eyebrow("Employees")
        DocItem("Payslips", "All employees, one per page, print or save as PDF") {
            Btn("Open", "ExternalLink", outline = true) { openRunPayslips(app, id) }
        }
        // take(4) keeps the first four characters of period, so "2024-05" would label the year as
        // 2024; a shorter period is shown whole.
        DocItem("P9 tax cards", "P9A for ${period.take(4)} for every employee on this payroll") {
            Btn("Open", "ExternalLink", outline = true) { openRunP9Cards(isFinal, app, id) }
        }
        // Top padding separates the Payroll group from the Employees rows above.
        Eyebrow("Payroll", modifier = Modifier.padding(top = 10.dp))
        DocItem("Payroll register", "Every line: days, basic, gross, deductions, net") {
            Btn("Open", "ExternalLink", outline = true) { downloadRegister(app, context, id, fname) }
        }
        DocItem("Bank transfer file (EFT)", "Employees paid by bank") {
            Btn("Open", "ExternalLink", outline = true) { app.downloadBankEft(context, id, fname) }
        }
        DocItem("M-Pesa payment schedule", "Employees paid by M-Pesa, with M-Pesa refs once paid") {
            Btn("Open", "ExternalLink", outline = true) { downloadMpesaSchedule(app, context, id, fname) }
        }
    }
    // The second Column is emitted after the first into the caller's layout.
    Column {
        Eyebrow("Statutory returns")
        // Each Triple holds a title, a subtitle and a kind; the kind fills both the return path
        // and the file name prefix.
        listOf(
            Triple("KRA PAYE (P10)", "iTax P10 employee details", "P10"),
            Triple("SHIF / SHA (formerly NHIF)", "SHA contribution schedule", "SHIF"),
            Triple("NSSF", "Tier I and II, employee and employer", "NSSF"),
            Triple("Housing levy (AHL)", "Employee and employer levy", "AHL"),
            Triple("NITA", "Industrial training levy", "NITA")
        ).forEach { (t, sub, kind) ->
            DocItem(t, sub) {
                // The statutory CSV buttons are locked until the run is final, when returns can be
                // filed; the Open buttons above never get a locked flag.
                Btn("CSV", outline = true, locked = !isFinal) {
                    // For kind NSSF and run 12, this requests /v1/stat/return/NSSF?run=12 and
                    // names the file NSSF-<fname>.csv.
                    download(
                        app,
                        context,
                        "/v1/stat/return/$kind?run=$id",
                        "$kind-$fname.csv"
                    )
                }
            }
        }
        // Unlike the returns above, this row routes to the general /statutory screen and has no
        // locked flag.
        DocItem("Filing status", "Mark returns filed with their PRN") {
            Btn("Open", outline = true) { app.go("/statutory") }
        }
    }
}
