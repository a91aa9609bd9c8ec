package com.calrobex.bridgehr.staff

/** A hero footer stat: value and label. */
internal class DashFoot(val v: DashVal, val l: String)
