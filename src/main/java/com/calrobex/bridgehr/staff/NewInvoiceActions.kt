/*
 * Shows the invoice totals and the Cancel and Save draft buttons inside a flow row. Saving builds
 * a JSON body from the due date, client id and every line, posts it to the billing invoices
 * endpoint, and passes the returned draft id to onDone when act returns true.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Qf

internal class NewInvoiceActions(
  val total: Double, val onClose: () -> Unit, val app: Ctx, val due: MutableState<String>, val tenant: MutableIntState,
  val lines: SnapshotStateList<MoneyInvLine>, val onDone: (Int) -> Unit,
)

@Composable // FlowRowScope actions row with Cancel + Save draft
internal operator fun NewInvoiceActions.invoke(scope: FlowRowScope) {
  Text(
    buildAnnotatedString {
      append("Subtotal " + "Ksh " + ksh(total, 2) + " + VAT 16% = ")
      // VAT is fixed at 16%, so a subtotal of 1000 gives 1000 × 1.16 = 1160 as the bold total.
      withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Ksh " + ksh(total * 1.16, 2)) }
    },
    modifier = with(scope) { Modifier.fillMaxWidth().align(Alignment.CenterVertically) },
    color = Qf.ink,
    fontSize = 14.sp,
  )
  Btn("Cancel", onClick = { onClose() })
  Btn("Save draft", variant = "primary", onClick = {
    var draftId = 0
    val body = jo(
      "due_date" to due.value,
      "client_id" to tenant.intValue,
      "lines" to lines.map { line ->
        mapOf(
          "item_id" to line.itemId,
          "description" to line.description,
          "qty" to jsonNum(jsNumber(line.qty)),
          "unit_price" to jsonNum(jsNumber(line.unitPrice)),
        )
      },
    )
    if (app.act("Draft saved.") {
        // draftId is set only inside this block and otherwise stays 0; onDone runs only when act
        // returns true.
        draftId = app.api.post("/v1/billing/invoices", body).o().int("id")
      }
    ) onDone(draftId)
  })
}
