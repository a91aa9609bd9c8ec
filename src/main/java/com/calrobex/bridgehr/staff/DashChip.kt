package com.calrobex.bridgehr.staff

/** A change pill: optional arrow plus text. */
internal class DashChip(val arrow: String?, val text: String)
