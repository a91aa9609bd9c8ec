/*
 * Turns raw strings such as ISO timestamps, dates, year-month periods, numbers, phone numbers and
 * snake_case codes into UK-formatted display text, returning "—" where there is nothing to show.
 * Timestamps are parsed through instant and day, which convert to the device's default time zone.
 * The date, dateTime and time wrappers then apply shared formatters. Period helpers build and read
 * "yyyy-MM" strings from the device clock.
 */
package com.calrobex.bridgehr

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToLong

// ════════════════════════════════════════════════════════════════════════════
//  REGION & FORMATTING — UK locale formatters for dates/times/phones/labels.
// ════════════════════════════════════════════════════════════════════════════

private val UK_LOCALE: Locale = Locale.UK

// <date>: locale-formatted in the device's default time zone. Shared so every
// screen shows the same parsed date.
private val fDate = DateTimeFormatter.ofPattern("d MMM yyyy", UK_LOCALE)
private val fDayTime = DateTimeFormatter.ofPattern("d MMM, HH:mm", UK_LOCALE)
private val fTime = DateTimeFormatter.ofPattern("HH:mm", UK_LOCALE)
// Tries an offset timestamp, then a local timestamp, then a plain date.
fun instant(v: String?): ZonedDateTime? {
    if (v.isNullOrBlank()) return null
    // Order matters: an offset timestamp is shifted to the same instant in the local zone. Only
    // strings without an offset fall through to local parsing.
    return runCatching { java.time.OffsetDateTime.parse(v).atZoneSameInstant(java.time.ZoneId.systemDefault()) }.getOrNull()
        ?: runCatching { java.time.LocalDateTime.parse(v).atZone(java.time.ZoneId.systemDefault()) }.getOrNull()
        ?: runCatching { java.time.LocalDate.parse(v.take(10)).atStartOfDay(java.time.ZoneId.systemDefault()) }.getOrNull()
}
fun day(v: String?): java.time.LocalDate? {
    if (v.isNullOrBlank()) return null
    // A 10-character value is read as a bare date so no zone shift can move it. Longer values take
    // the day as seen in the device zone.
    return if (v.length == 10) runCatching { java.time.LocalDate.parse(v) }.getOrNull() else instant(v)?.toLocalDate()
}
fun date(v: String?): String = day(v)?.format(fDate) ?: "—"
fun dateTime(v: String?): String = instant(v)?.format(fDayTime) ?: "—"
fun time(v: String?): String = instant(v)?.format(fTime) ?: "—"
/**
 * "254123456789" becomes "0123 456 789". Other non-empty values are returned unchanged.
 */
fun phone(v: String?): String = if (!v.isNullOrEmpty() && v.startsWith("254") && v.length >= 12) "0" + v.substring(3,6) + " " + v.substring(6,9) + " " + v.substring(9) else v?.takeIf { it.isNotEmpty() } ?: "—"
fun label(s: String?): String {
    if (s.isNullOrEmpty()) return "—"
    var x = s.replace('_', ' ')
    // Only the first character is uppercased, so "on_leave" becomes "On leave".
    if (x.isNotEmpty()) x = x.substring(0, 1).uppercase() + x.substring(1)
    return x
}

// ── period / short ────────────────────────────────────────────────────────────
fun thisPeriod(): String = java.time.LocalDate.now().toString().take(7)
fun prevPeriod(): String = java.time.LocalDate.now().withDayOfMonth(1).minusMonths(1).toString().take(7)
fun today(): String = java.time.LocalDate.now().toString()
private val fMonthYear = DateTimeFormatter.ofPattern("MMMM yyyy", UK_LOCALE)
fun monthName(p: String?): String =
    runCatching { java.time.LocalDate.parse(p!!.take(7) + "-01").format(fMonthYear) }.getOrDefault(p ?: "")
private val fMonth = DateTimeFormatter.ofPattern("MMMM", UK_LOCALE)
fun monthOnly(p: String?): String =
    runCatching { java.time.LocalDate.parse(p!!.take(7) + "-01").format(fMonth) }.getOrDefault(p ?: "")
private val fMon = DateTimeFormatter.ofPattern("MMM", UK_LOCALE)
fun monthLbl(p: String?): String =
    runCatching { java.time.LocalDate.parse(p!!.take(7) + "-01").format(fMon) }.getOrDefault("")
fun shortAmount(v: Any?): String {
    val n = when (v) {
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull() ?: 0.0
        else -> ksh(v).replace(",", "").toDoubleOrNull() ?: 0.0
    }
    // 2500000 gives "2.5M" and 1500 gives "2K" (1.5 rounds up). 999 gives "999". Values other than
    // Number or String go through ksh with commas stripped, and anything unparseable counts as 0.
    return if (n >= 1_000_000) String.format(Locale.US, "%.1fM", n / 1_000_000.0)
    else if (n >= 1000) "" + (n / 1000.0).roundToLong() + "K" else "" + n.roundToLong()
}
/**
 * Locale.US keeps a dot as the decimal separator.
 */
fun fmt(v: Double, dp: Int): String = String.format(Locale.US, "%." + dp + "f", v)
/**
 * The singular is used only when n is exactly 1.0.
 */
fun plural(n: Number, word: String): String = ksh(n) + " " + word + (if (n.toDouble() == 1.0) "" else "s")
fun fmtDate(d: java.time.LocalDate?, pattern: String): String {
    // A new formatter is built on each call, since the pattern is chosen by the caller.
    return d?.format(DateTimeFormatter.ofPattern(pattern, UK_LOCALE)) ?: "—"
}
