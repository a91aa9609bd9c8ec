package com.calrobex.bridgehr.staff

/** One status pill with its count. */
internal class DashPill(val key: String, val n: Double, val label: String, val route: String)
