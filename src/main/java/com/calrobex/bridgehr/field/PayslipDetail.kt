/*
 * Shows one opened payslip from a JSON object: a back link, the period as a month name, net pay
 * with its payout channel, then the itemised lines and gross. The back link writes null into the
 * same open state that loadPayLine fills.
 */
package com.calrobex.bridgehr.field

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.monthName
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.ui.LinkBtn
import com.calrobex.bridgehr.ui.Qf
import com.calrobex.bridgehr.ui.display

import kotlinx.serialization.json.JsonObject

/** Itemised payslip detail: net pay, non-employer line items and gross. */
@Composable
internal fun ColumnScope.PayslipDetail(o: JsonObject, openState: MutableState<JsonObject?>) {
  // Clearing the state to null closes this payslip.
  LinkBtn("← All payslips", onClick = { openState.value = null })
  Text(monthName(str(o, "period")), fontFamily = display, fontWeight = FontWeight.SemiBold,
    fontSize = 15.sp)
  Column {
    Text("Ksh " + ksh(num(o, "net"), 2), fontFamily = display,
      fontWeight = FontWeight.Bold, fontSize = 30.sp, color = Qf.ink)
    // Any payout_method other than "mpesa", including a missing one, shows as "Bank".
    Text("Net pay · " + if (str(o, "payout_method") == "mpesa") "M-Pesa" else "Bank",
      fontSize = 12.5.sp, color = Qf.inkSoft)
  }
  Column {
    // Employer items are left out, so only the employee's own lines are listed.
    arr(o, "items").filter { str(it, "kind") != "employer" }.forEach {
      // Every kind other than "earning", including a missing kind, gets a leading minus sign.
      FRow(str(it, "name"), "",
        (if (str(it, "kind") == "earning") "" else "−") + ksh(num(it, "amount"), 2))
    }
    // Gross comes from the object's own field and is not summed from the rows above.
    FRow("Gross", "", ksh(num(o, "gross"), 2), bold = true)
  }
}
