package com.calrobex.bridgehr.ui

/** Grid / calendar cell identifier. */
internal data class CellId(val row: Int, val col: Int)
