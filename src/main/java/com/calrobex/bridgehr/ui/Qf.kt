package com.calrobex.bridgehr.ui

import androidx.compose.ui.graphics.Color

/** The app's colour palette and named status/chart slots. */
object Qf {
    // ── Canvas ──
    val paper = Color(0xFFF7F6FB)
    val surface = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFEFEFF6)

    // ── Ink (text greys) ──
    val ink = Color(0xFF171430)
    val inkSoft = Color(0xFF55526F)
    val inkFaint = Color(0xFF6B6883)

    // ── Lines ──
    val line = Color(0xFFE4E2EE)
    val lineStrong = Color(0xFF8B88A3)

    // ── Brand ──
    val brand = Color(0xFF1E157A)
    val brand2 = Color(0xFF2C219E)
    val accent = Color(0xFF3E32C4)
    val accentSoft = Color(0xFFECEBF9)
    /** A gold-brown tone; slot s2 uses it. */
    val ochre = Color(0xFFA98518)

    // ── Status ──
    val ok = Color(0xFF10784A)
    val okSoft = Color(0xFFE3F4EA)
    val warn = Color(0xFF9E5604)
    val warnSoft = Color(0xFFFCEFDC)
    val danger = Color(0xFFBE3328)
    val dangerSoft = Color(0xFFFCE9E7)

    // ── Gold ──
    val gold = Color(0xFFD4AF37)
    val goldLight = Color(0xFFF3D27A)
    val goldInk = Color(0xFF8A6A12)
    val goldSoft = Color(0xFFFAF4E1)
    val goldLine = Color(0xFFDDCDA1)
    val goldRule = Color(0xFFDFD3B7)

    // ── Sidebar ──
    val sideText = Color(0xFFCFCDE6)
    val sideFaint = Color(0xFFA9A5CF)
    val sideBorder = Color(0xFF4B4495)
    val rowHover = Color(0xFFF3F2F9)

    // ── Named chart/status slots ──
    val s1 = accent
    val s2 = ochre
    val s3 = ok
    val s4 = danger
    val s5 = brand2
    val s6 = warn
    /**
     * Only s7 and s8 have colours of their own among the slots.
     */
    val s7 = Color(0xFF6E5A1F)
    val s8 = Color(0xFF6B2523)
    val leave = Color(0xFF6B46C1)

    /** Maps a slot or status name to its colour; unknown or null names give the accent. */
    fun slot(name: String?): Color = when (name) {
        "ok", "good" -> ok
        "critical", "danger" -> danger
        "warn", "warning" -> warn
        "s1" -> s1
        "s2" -> s2
        "s3" -> s3
        "s4" -> s4
        "s5" -> s5
        "s6" -> s6
        "s7" -> s7
        "s8", "none" -> if (name == "none") inkFaint else s8
        else -> accent
    }
}
