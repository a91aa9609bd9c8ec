/*
 * Renders the action buttons for one payroll run inside a flow row, choosing each button from the
 * run's status, the officer flag and the user's roles. Most actions post to a run endpoint inside
 * app.act with a success message and then reload d, so the screen shows the run's new status. Two
 * export buttons download CSV files named after fname. The funding invoice and M-Pesa buttons read
 * the response body and handle errors themselves.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ApiError
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.int
import com.calrobex.bridgehr.jo
import com.calrobex.bridgehr.list
import com.calrobex.bridgehr.o
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.strings
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.DataState
import com.calrobex.bridgehr.ui.Me
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import com.calrobex.bridgehr.ui.download

@Composable
internal fun FlowRowScope.PayrollRunActions(
  app: Ctx, context: Context, id: Int, fname: String, officer: Boolean,
  status: String, r: JsonObject, d: DataState, openFlags: List<JsonObject>,
  me: Me, clientApproves: Boolean, funding: JsonObject?,
  overrideMsg: MutableState<String>,
) {
  Btn("All runs", onClick = { app.go("/payroll/runs") })
  Btn("Export summary", onClick = {
    download(app, context, "/v1/payroll/runs/$id/export/employee_summary", "payroll-run-$fname.csv")
  })
  // Recalculation is offered only while the run is draft or calculated, and never for runs whose
  // kind is "import".
  if (officer && (status == "calculated" || status == "draft") && r.str("kind") != "import")
    Btn("Recalculate", onClick = {
      app.act("Payroll recalculated.") { app.api.post("/v1/payroll/runs/$id/calculate"); d.reload() }
    })
  if (officer && status == "calculated")
    // The hint text and the disabled state both depend on openFlags, so submission stays blocked
    // until the list is empty.
    Hint(if (openFlags.isNotEmpty()) "Clear the flags first" else null) {
      Btn("Submit for review",
        disabled = openFlags.isNotEmpty(),
        onClick = {
          app.act("Submitted for review.") { app.api.post("/v1/payroll/runs/$id/submit"); d.reload() }
        })
    }
  // Client admins and bridge admins can always approve a reviewed run; an officer can approve only
  // when clientApproves is false.
  if (status == "reviewed" && (me.hasRole("client_admin") ||
      (officer && !clientApproves) || me.hasRole("bridge_admin")))
    Btn("Approve payroll", variant = "ok", onClick = {
      app.act("Payroll approved.") { app.api.post("/v1/payroll/runs/$id/approve"); d.reload() }
    })
  if (officer && (status == "reviewed" || status == "approved"))
    Btn("Reopen", onClick = {
      app.act("Reopened.") {
        app.api.post("/v1/payroll/runs/$id/reopen")
        d.reload()
      }
    })
  if (officer && status == "approved")
    Btn("Lock payroll", variant = "primary",
      onClick = {
        app.act("Payroll approved and locked.") {
          app.api.post("/v1/payroll/runs/$id/lock"); d.reload()
        }
      })
  // Funding invoice: only for approved, locked or paid runs that have none yet.
  if (me.hasRole("bridge_admin", "bridge_finance")
    && status in setOf("approved", "locked", "paid") && funding == null
  ) {
    // The response body is captured in a var from inside the act block, and the toast is chosen
    // only if act reports success; d is reloaded either way.
    Btn("Invoice the company for funding", onClick = {
      var body: JsonObject? = null
      if (app.act { body = app.api.post("/v1/payroll/runs/${r.int("id")}/funding-invoice").o() }) {
        val created = body?.list("created") ?: emptyList()
        if (created.isNotEmpty()) {
          app.toast(
            (listOf("Funding invoice drafted.") + (body?.strings("notes") ?: emptyList()))
              .joinToString(" "),
          )
        } else {
          // For example, skipped ["a", "b"] gives "No funding invoice drafted: a; b."; an empty
          // list gives "nothing to invoice".
          val skipped = (body?.strings("skipped") ?: emptyList()).joinToString("; ")
            .ifEmpty { "nothing to invoice" }
          app.toast("No funding invoice drafted: $skipped.", "danger")
        }
      }
      d.reload()
    })
  }
  // Pay: prepares an M-Pesa batch and opens it at /payouts/view/{id};
  // Finance releases it from there.
  if (officer && status == "locked")
    Btn("Pay by M-Pesa", variant = "primary",
      onClick = {
        try {
          // This call runs outside app.act, so success navigation and every error path are handled
          // here.
          val created = app.api.post(
            "/v1/mpesa/batches/from-run",
            jo("run_id" to id),
          ).o()
          val batchId = created.int("id")
          app.toast("M-Pesa payout prepared. Finance must release it.")
          app.go("/payouts/view/$batchId")
        } catch (err: CancellationException) {
          // Cancellation is rethrown so it stops the coroutine rather than being shown as an error
          // toast.
          throw err
        } catch (err: ApiError) {
          // Only a 409 "unfunded" error for a bridge_admin goes into overrideMsg, owned by the
          // caller; a null message becomes an empty string.
          if (err.status == 409 && err.code == "unfunded" && me.role == "bridge_admin") {
            overrideMsg.value = err.message ?: ""
          } else {
            app.toast(err.message ?: "", "danger")
          }
        } catch (err: Exception) {
          app.toast(err.errorText(), "danger")
        }
      })
  if (officer && status == "locked")
    Btn("Bank file", onClick = {
      download(app, context, "/v1/payroll/runs/$id/export/bank-file", "payroll-bank-file-$fname.csv")
    })
  if (officer && status == "locked")
    Btn("Mark bank paid", onClick = {
      app.act("Payroll marked paid.") { app.api.post("/v1/payroll/runs/$id/mark-paid"); d.reload() }
    })
}
