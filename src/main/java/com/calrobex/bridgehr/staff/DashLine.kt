package com.calrobex.bridgehr.staff

/** One row of a board. */
internal class DashLine(val name: String, val value: DashVal, val note: String, val danger: Boolean, val v: Double, val route: String)
