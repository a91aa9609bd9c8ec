package com.calrobex.bridgehr.staff

/** A laid-out donut slice: its [DashSlice] plus % value and arc start-angle/sweep. */
internal class DashArc(val s: DashSlice, val pct: Int, val start: Float, val sweep: Float)
