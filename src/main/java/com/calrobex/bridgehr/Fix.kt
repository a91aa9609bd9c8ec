package com.calrobex.bridgehr

/** A single location reading. */
data class Fix(val lat: Double, val lng: Double, val accuracy: Float, val mock: Boolean, val at: Long)
