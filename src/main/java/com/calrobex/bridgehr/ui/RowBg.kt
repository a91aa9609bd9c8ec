package com.calrobex.bridgehr.ui

/** Holds a row index. */
internal data class RowBg(val row: Int)
