package com.calrobex.bridgehr.staff

/** The ring's scored value, short status and label. */
internal class DashSt(val v: Int?, val st: String, val label: String)
