/*
 * Line item keyed by a Long, with quantity and unit price held as strings; quantity defaults to
 * "1".
 */
package com.calrobex.bridgehr.staff

data class MoneyInvLine(
    val key: Long,
    val itemId: Int = 0,
    val description: String = "",
    val qty: String = "1",
    val unitPrice: String = "",
)
