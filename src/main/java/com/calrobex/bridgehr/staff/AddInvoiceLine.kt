/*
 * Appends a line whose id is taken from the shared counter, so ids never repeat.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class AddInvoiceLine(val seq: MutableLongState, val lines: SnapshotStateList<MoneyInvLine>)

/**
 * Adds a blank line.
 */
internal suspend operator fun AddInvoiceLine.invoke() {
  val id = seq.longValue
  /**
   * Advance before adding, so the next call gets a fresh id.
   */
  seq.longValue = id + 1
  lines.add(MoneyInvLine(id))
}
