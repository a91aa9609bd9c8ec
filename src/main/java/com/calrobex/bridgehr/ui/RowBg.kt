package com.calrobex.bridgehr.ui

/** Holds a row index. */
private data class RowBg(val row: Int)
