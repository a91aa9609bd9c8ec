package com.calrobex.bridgehr.staff

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.calrobex.bridgehr.label
import com.calrobex.bridgehr.num
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.today
import com.calrobex.bridgehr.ui.TONE_OF
import kotlinx.serialization.json.JsonObject

// Helpers shared by the casual and invoice screens.

/** Sum of [key] over the rows, or over those whose status is in [statuses]. */
internal fun sum(rows: List<JsonObject>, key: String, statuses: Set<String>? = null) =
    rows.filter { statuses == null || it.str("status") in statuses }.sumOf { num(it, key) }

/** WHT of the rows whose certificate status is [status]. */
internal fun feeWhtSum(rows: List<JsonObject>, status: String) =
    rows.filter { it.str("wht_status") == status }.sumOf { num(it, "wht") }

/** Edits the invoice line with [key]; no line with the key drops the edit. */
internal fun newInvoiceUpd(lines: SnapshotStateList<MoneyInvLine>, key: Long, f: (MoneyInvLine) -> MoneyInvLine) {
    // indexOfFirst edits only the first line with the key, and returns -1 when none has it.
    val i = lines.indexOfFirst { it.key == key }
    // Assigning the slot, rather than changing the line in place, is what lets the snapshot list
    // see the edit.
    if (i >= 0) lines[i] = f(lines[i])
}

/** Pill tone of a status. */
internal fun statusTone(s: String): String? = TONE_OF[s]

/** Today as yyyyMMdd, for batch names. */
internal fun todayStamp(): String = today().replace("-", "")

/** The kind of document an eTIMS exchange was about. */
internal fun docKindName(r: JsonObject): String = label(r.str("doc_kind"))

