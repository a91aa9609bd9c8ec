package com.calrobex.bridgehr.staff

/** A donut slice. */
internal class DashSlice(val name: String, val v: Double, val slot: String)
