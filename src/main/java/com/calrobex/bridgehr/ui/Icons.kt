/*
 * Turns named SVG path strings into cached, stroke-only ImageVectors for Compose. spaced rewrites
 * the path text into space-separated tokens. iconVector feeds that text to PathParser and builds a
 * 24x24 vector drawn with round caps and joins, cached by name and stroke width. ModIcon draws the
 * result, tinting it with the ambient content color unless a color is given. The cache is a plain
 * HashMap shared by every call.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Stroke-only outline icons, each defined by SVG path data on a 24x24 viewport.
 */

private val PATHS: Map<String, String> = mapOf(
    "chart" to "M4 19V9m6 10V5m6 14v-7m4 7H2",
    "check" to "M4 12l5 5L20 6",
    "building" to "M4 21V5l8-3 8 3v16M9 21v-4h6v4M8 8h1m3 0h1m3 0h1M8 12h1m3 0h1m3 0h1",
    "people" to "M16 19v-1a4 4 0 00-4-4H6a4 4 0 00-4 4v1m7-9a3.5 3.5 0 100-7 3.5 3.5 0 000 7zm13 9v-1a4 4 0 00-3-3.9M16 3.1a3.5 3.5 0 010 6.8",
    "clock" to "M12 21a9 9 0 100-18 9 9 0 000 18zm0-14v5l3 3",
    "pin" to "M12 21s-7-6.2-7-11.5a7 7 0 0114 0C19 14.8 12 21 12 21zm0-9a2.5 2.5 0 100-5 2.5 2.5 0 000 5z",
    "sun" to "M12 17a5 5 0 100-10 5 5 0 000 10zM12 1v2m0 18v2M4.2 4.2l1.4 1.4m12.8 12.8l1.4 1.4M1 12h2m18 0h2M4.2 19.8l1.4-1.4M18.4 5.6l1.4-1.4",
    "wallet" to "M3 7h15a3 3 0 013 3v8a3 3 0 01-3 3H3V7zm0 0l12-4v4m3 7h.01",
    "doc" to "M14 3H6v18h12V7l-4-4zm0 0v4h4M9 13h6m-6 4h6",
    "phone" to "M8 2h8v20H8zM11 18h2",
    "receipt" to "M5 3h14v18l-3-2-2 2-2-2-2 2-2-2-3 2V3zm4 5h6m-6 4h6m-6 4h3",
    "user" to "M12 12a4 4 0 100-8 4 4 0 000 8zm-8 9a8 8 0 0116 0",
    "search" to "M11 19a8 8 0 100-16 8 8 0 000 16zm10 2l-4.3-4.3",
    "star" to "M12 3l2.8 5.7 6.2.9-4.5 4.4 1.1 6.2L12 17.3 6.4 20.2l1.1-6.2L3 9.6l6.2-.9L12 3z",
    "chat" to "M21 12a8 8 0 01-11.6 7.1L3 21l1.9-6.4A8 8 0 1121 12z",
    "key" to "M15 7a4 4 0 11-3.9 5H3v3h3v3h3v-3h2.1A4 4 0 0115 7zm1 3h.01",
    "arrowUp" to "M12 19V5m-7 7l7-7 7 7",
    "arrowDown" to "M12 5v14m7-7l-7 7-7-7",
    "cross" to "M6 6l12 12M18 6L6 18",
    "minus" to "M5 12h14",
    "alert" to "M12 9v4m0 4h.01M10.3 3.9L2.4 18a2 2 0 001.7 3h15.8a2 2 0 001.7-3L13.7 3.9a2 2 0 00-3.4 0z",
    "logout" to "M15 3h4a2 2 0 012 2v14a2 2 0 01-2 2h-4M10 17l5-5-5-5M15 12H3",
    "gear" to "M12 15a3 3 0 100-6 3 3 0 000 6zm7.4-3a7.4 7.4 0 00-.1-1.3l2-1.6-2-3.4-2.4 1a7.4 7.4 0 00-2.2-1.3L14.3 3h-4l-.4 2.4A7.4 7.4 0 007.7 6.7l-2.4-1-2 3.4 2 1.6a7.4 7.4 0 000 2.6l-2 1.6 2 3.4 2.4-1a7.4 7.4 0 002.2 1.3l.4 2.4h4l.4-2.4a7.4 7.4 0 002.2-1.3l2.4 1 2-3.4-2-1.6c.1-.4.1-.9.1-1.3z",
    "contract" to "M14 3H6v18h12V7l-4-4zm0 0v4h4M9 12h6m-6 4h3m4.5 1.5l1.5 1.5 3-3",
    "cap" to "M22 9 12 4 2 9l10 5 10-5zM6 11.2V16c3.3 2.4 8.7 2.4 12 0v-4.8M22 9v6",
    "eye" to "M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7S2 12 2 12zm10 3a3 3 0 100-6 3 3 0 000 6z",
    "eyeOff" to "M3 3l18 18M10.6 10.6a3 3 0 004.2 4.2M9.9 5.1A9.8 9.8 0 0112 5c6.5 0 10 7 10 7a17.7 17.7 0 01-3.2 4.2M6.6 6.6C3.9 8.3 2 12 2 12s3.5 7 10 7a9.7 9.7 0 005.4-1.6",
    "trophy" to "M8 21h8m-4-4v4M7 4h10v5a5 5 0 01-10 0V4zM7 6H4a3 3 0 003 3m10-3h3a3 3 0 01-3 3",
    "bell" to "M6 8a6 6 0 0 1 12 0c0 7 3 9 3 9H3s3-2 3-9M10 21h4",
    "magnifier" to "M11 18a7 7 0 100-14 7 7 0 000 14zm9 2l-3.5-3.5",
    "chevronRight" to "M9 6l6 6-6 6",
    "chevronDown" to "M6 9l6 6 6-6",
    "chevronLeft" to "M15 6l-6 6 6 6",
    "menu" to "M4 6h16M4 12h16M4 18h16",
    "plus" to "M12 5v14M5 12h14",
    "back" to "M19 12H5m7 7l-7-7 7-7",
    "camera" to "M3 8h3l2-3h8l2 3h3v12H3V8zm9 9a4 4 0 100-8 4 4 0 000 8z",
    "download" to "M12 3v12m-5-5l5 5 5-5M4 21h16",
    "print" to "M6 9V3h12v6M6 18H4v-7h16v7h-2M8 14h8v7H8z",
    "card" to "M3 6h18v12H3zM3 10h18",
    "palm" to "M12 22V11m0 0c-2-4-6-5-9-4 3-3 7-3 9 0 2-3 6-3 9 0-3-1-7 0-9 4z",
    "more" to "M5 12h.01M12 12h.01M19 12h.01",
)

/**
 * Keys combine name and stroke, e.g. "check/1.7", so each stroke width gets its own vector.
 */
private val cache = HashMap<String, ImageVector>()

/**
 * Normalizes SVG path data so that every command letter and every argument is
 * separated by a single space. Numbers written back to back (e.g. `6.2.9` or `1-6.2`)
 * are split into their separate arguments.
 */
fun spaced(d: String): String {
    val out = StringBuilder()
    var i = 0
    // cmd is the last command letter seen and argIdx counts the arguments since it; together they
    // locate arc flags.
    var cmd = ' '
    var argIdx = 0

    while (i < d.length) {
        val c = d[i]
        // 'e' and 'E' are excluded because they belong to number exponents, and no path command
        // uses them.
        if (c.isLetter() && c != 'e' && c != 'E') {
            out.append(c).append(' ')
            cmd = c
            argIdx = 0
            i++
            continue
        }
        // Commas and whitespace are dropped; every separator in the output comes from the appends.
        if (c == ',' || c.isWhitespace()) {
            i++
            continue
        }
        val s = i
        if (cmd == 'A' || cmd == 'a') {
            // Arc arguments come in groups of seven (rx, ry, rotation, large-arc, sweep, x, y), so
            // positions 3 and 4 are the flags. In "a1 1 0 01 5 5", the "01" becomes "0 1".
            val r = argIdx % 7
            if (r == 3 || r == 4) {
                // Arc flags are single characters and may be written without separators.
                out.append(d[i]).append(' ')
                i += 1
                argIdx++
                continue
            }
        }
        // Number
        var e = s
        // A leading sign belongs to the number, so "1-6.2" reads as "1" and then "-6.2".
        if (d[e] == '-' || d[e] == '+') e++
        var hasDot = false
        var hasExp = false
        while (e < d.length) {
            val ch = d[e]
            if (ch.isDigit()) { e++; continue }
            // A second dot ends the number, so "6.2.9" yields "6.2" and then ".9".
            if (ch == '.' && !hasDot && !hasExp) { hasDot = true; e++; continue }
            if ((ch == 'e' || ch == 'E') && !hasExp) {
                val nn = e + 1
                // An exponent may carry its own sign, as in "1e-3".
                if (nn < d.length && (d[nn] == '-' || d[nn] == '+')) e += 2 else e += 1
                hasExp = true
                continue
            }
            break
        }
        // A character that cannot start a number is skipped, so the loop always moves forward.
        if (e == s) { i = s + 1; continue }
        out.append(d, s, e).append(' ')
        argIdx++
        i = e
    }
    // trim removes the space appended after the last token.
    return out.toString().trim()
}

/** Builds and caches the vector for a named icon; unknown names fall back to the gear icon. */
fun iconVector(name: String, stroke: Float = 1.7f): ImageVector {
    val key = "$name/$stroke"
    // A cached vector is returned without parsing again.
    cache[key]?.let { return it }
    // A 24dp default size and a 24-unit viewport match the coordinate space the path data uses.
    val b = ImageVector.Builder(name, 24.dp, 24.dp,
        24f, 24f)
    val parser = PathParser()
    val d = spaced(PATHS[name] ?: PATHS.getValue("gear"))
    // Only a stroke is set and no fill; the black color is recolored by the tint that ModIcon
    // passes to Icon.
    b.addPath(pathData = parser.parsePathString(d).toNodes(),
        stroke = SolidColor(Color.Black), strokeLineWidth = stroke,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    val v = b.build(); cache[key] = v
    return v
}

@Composable
fun ModIcon(name: String, size: Dp = 24.dp, color: Color = Color.Unspecified,
            strokeWidth: Float = 1.7f, modifier: Modifier = Modifier) {
    val v = iconVector(name, strokeWidth)
    // Unspecified means the icon inherits LocalContentColor and follows the surrounding content
    // color.
    val tint = if (color == Color.Unspecified) LocalContentColor.current else color
    // A null contentDescription marks the icon as decorative for accessibility services.
    Icon(v, contentDescription = null, modifier = modifier.size(size), tint = tint)
}
