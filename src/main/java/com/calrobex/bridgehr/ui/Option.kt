package com.calrobex.bridgehr.ui

/** A picker entry: numeric id, display label and an optional secondary line. */
data class Option(val id: Int, val label: String, val sub: String = "")

val Option.l: String get() = label
