/*
 * Tooltip data: anchor box, x/y position, flip flag, title and text lines, shown by DashTipHost.
 */
package com.calrobex.bridgehr.staff

class DashTip(
    val box: String,
    val x: Float,
    val y: Float,
    val flip: Boolean,
    val title: String,
    val lines: List<String>,
)
