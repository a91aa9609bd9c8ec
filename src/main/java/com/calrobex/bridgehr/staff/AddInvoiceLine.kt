package com.calrobex.bridgehr.staff

/**
 * Adds a blank line.
 */
internal suspend operator fun AddInvoiceLine.invoke() {
  // Reading then bumping seq gives each new line a distinct id, starting from the current value.
  val id = seq.longValue
  seq.longValue = id + 1
  lines.add(MoneyInvLine(id))
}
