/*
 * Shows a fixed note for payroll prepared outside the system, within a column layout. It is built
 * as one annotated Text: plain prose surrounds the list of expected columns, which is set in the
 * mono font at 12 sp so the names stand apart from the sentence.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.ui.mono

@Composable
internal fun ColumnScope.PayrollImportNote() {
    Text(buildAnnotatedString {
        append("For payroll prepared outside the system. Columns: ")
        withStyle(SpanStyle(fontFamily = mono, fontSize = 12.sp)) {
            // This column list is static text, and nothing here ties it to the import code. If the
            // expected columns or their order change, this line must be edited to match.
            append("staff_no, basic, allowances, overtime, gross, paye, nssf, shif, ahl, other_deductions, net")
        }
        append(". The import goes through the same variance check and approvals as a calculated run.")
    })
}
