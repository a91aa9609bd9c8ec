/*
 * Provides the portal's text pieces, each with fixed sizes and Qf colours: small, muted,
 * paragraph, mono and label text, money figures and status pills. A pill maps its status word to a
 * tone through TONE_OF, then the tone to a background and ink pair through toneColors. It shows
 * the status through the imported label function unless text is given.
 */
package com.calrobex.bridgehr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ksh
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import com.calrobex.bridgehr.label as labelOf

/** Status → pill tone ("ok", "warn", "danger", "info"); anything else is neutral. */
val TONE_OF: Map<String, String> =
    listOf("paid", "approved", "accepted", "active", "locked", "certified", "filed", "resolved", "delivered").associateWith { "ok" } +
        listOf("pending", "draft", "prepared", "submitted", "calculated", "reviewed", "partial", "processing", "awaiting",
            "released", "sent", "queued").associateWith { "warn" } +
        listOf("failed", "rejected", "exited", "overdue", "cancelled", "void", "block", "error").associateWith { "danger" } +
        listOf("issued", "info").associateWith { "info" }

/** Background and ink of a tone. */
internal fun toneColors(tone: String?): Pair<Color, Color> = when (tone) {
    "ok" -> Qf.okSoft to Qf.ok
    "warn" -> Qf.warnSoft to Qf.warn
    "danger" -> Qf.dangerSoft to Qf.danger
    "info" -> Qf.accentSoft to Qf.accent
    else -> Qf.surface2 to Qf.inkSoft
}

/** Small secondary line. */
@Composable
fun Small(t: String, color: Color = Qf.inkSoft, modifier: Modifier = Modifier) =
    Text(t, modifier, color = color, fontSize = 12.sp, lineHeight = 16.sp)

/** Faint text line. */
@Composable
fun Muted(text: String, modifier: Modifier = Modifier) = Text(text, modifier, color = Qf.inkFaint, fontSize = 13.sp)

/** A paragraph. */
@Composable
fun P(text: String) = Text(text, color = Qf.ink, fontSize = 14.sp, lineHeight = 20.sp)

/** Codes, ids and raw values in the mono font. */
@Composable
fun MonoText(text: String, fontSize: TextUnit = 13.sp, modifier: Modifier = Modifier) =
    Text(text, modifier, fontFamily = mono, fontSize = fontSize)

/** A mono figure, optionally bold. */
@Composable
fun Mono(text: String, bold: Boolean = false) =
    Text(text, fontFamily = mono, fontSize = 13.sp, fontWeight = if (bold) FontWeight.SemiBold else null)

/** Small-caps section label. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) =
    Text(text.uppercase(), modifier, color = Qf.accent, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)

/** A Ksh figure. */
@Composable
fun Money(v: JsonElement?, d: Int = 0) = Text(ksh(v, d))

/**
 * Status pill: [status] gives the text (through `label()`) and the tone (through [TONE_OF]);
 * [text] and [tone] override them.
 */
@Composable
fun Pill(
    status: String? = null,
    text: String? = null,
    tone: String? = null,
    modifier: Modifier = Modifier,
) {
    // A given tone wins. Otherwise a null status is looked up as an empty string, and unknown or
    // missing tones get the neutral surface2 and inkSoft pair. For example, "queued" maps to warn,
    // which gives warnSoft behind warn ink.
    val (bg, fg) = toneColors(tone ?: TONE_OF[status.orEmpty()])
    // The shape is clipped before the background is drawn, so the colour fills the rounded ends,
    // and the padding after it sits inside the coloured area. maxLines keeps a long label on one
    // line.
    Text(text ?: labelOf(status), modifier.clip(RoundedCornerShape(50)).background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        color = fg, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
}

/**
 * Pill for a status string, with its tone taken from TONE_OF unless given.
 */
@Composable
fun StatusPill(status: String, tone: String? = null) = Pill(status, tone = tone)

/**
 * Reads the status from a JSON field. A string or other primitive gives its content, while JSON
 * null, an object, an array or a missing value gives an empty status and so a neutral pill.
 */
@Composable
fun StatusPill(status: JsonElement?) = StatusPill((status as? JsonPrimitive)?.contentOrNull.orEmpty())
