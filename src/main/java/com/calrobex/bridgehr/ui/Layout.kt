/*
 * Provides the page and card scaffolding that screens are built from, plus the smaller display
 * pieces that go inside them. Page, Card and Modal share one header pattern: a title, optional
 * secondary lines and a wrapping FlowRow of actions. Grid measures its children itself to decide
 * how many columns fit, and FormGrid builds the two-column form layout on top of it. Tone names
 * become colour pairs through toneColors, and the tappable boxes use the boxed modifier so that
 * they match the inputs.
 */
package com.calrobex.bridgehr.ui

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calrobex.bridgehr.label

/**
 * The shared 8dp spacing for action rows, lists and the gaps between wrapped lines.
 */
private val gap8 = Arrangement.spacedBy(8.dp)

/**
 * A scrolling screen: eyebrow ([kicker]/[badge]), title, [headerMeta], subtitle ([desc]), the
 * [actions] row, then the body.
 */
@Composable
fun Page(
    title: String,
    eyebrow: String? = null,
    subtitle: String? = null,
    headerMeta: (@Composable () -> Unit)? = null,
    actions: (@Composable FlowRowScope.() -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // The whole page scrolls, header included. The padding comes after verticalScroll, so it sits
    // inside the scrolled content and scrolls with it.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header lines are spaced 4dp apart, tighter than the 14dp between the page's
        // sections.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The header order is eyebrow, title, headerMeta, then subtitle; each optional part
            // that is null is skipped without leaving a gap.
            eyebrow?.let { Eyebrow(it) }
            Text(title, color = Qf.ink, fontFamily = display, fontWeight = FontWeight.SemiBold, fontSize = 22.sp)
            headerMeta?.invoke()
            subtitle?.let { Text(it, color = Qf.inkSoft, fontSize = 14.sp, lineHeight = 20.sp) }
        }
        // The actions wrap onto further lines on a narrow screen instead of being clipped.
        if (actions != null) FlowRow(horizontalArrangement = gap8, verticalArrangement = gap8, content = actions)
        body()
    }
}

/** White box with an optional head: title, subtitle, note and a slot on the right ([actions]). */
@Composable
fun Card(
    title: String? = null,
    subtitle: String? = null,
    note: String? = null,
    actions: (@Composable FlowRowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // boxed comes before padding, so the 16dp padding falls inside the border.
    Column(Modifier.fillMaxWidth().boxed().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The head appears only with a title or actions. A subtitle or note given without either
        // is not shown, and actions alone get an empty title.
        if (title != null || actions != null) Head(title.orEmpty(), subtitle, note, actions)
        content()
    }
}

/** A card's head on its own: title and an actions slot. */
@Composable
fun CardHead(title: String, actions: (@Composable FlowRowScope.() -> Unit)? = null) =
    Head(title, null, null, actions)

@Composable
private fun Head(title: String, subtitle: String?, note: String?, slot: (@Composable FlowRowScope.() -> Unit)?) {
    // SpaceBetween places the slot at the right edge when it fits beside the title and wraps it
    // below when it does not.
    FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalArrangement = gap8) {
        // The end padding keeps the title clear of the slot when both share one line.
        Column(Modifier.padding(end = 12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = Qf.ink, fontFamily = display, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
            if (!subtitle.isNullOrEmpty()) Small(subtitle)
            if (!note.isNullOrEmpty()) Small(note, Qf.inkFaint)
        }
        if (slot != null) FlowRow(horizontalArrangement = gap8, verticalArrangement = gap8, content = slot)
    }
}

/** Dialog with a title, a close ×, the content and a footer of [actions]. */
@Composable
fun Modal(
    title: String,
    onDismiss: () -> Unit = {},
    wide: Boolean = false,
    actions: (@Composable FlowRowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With the platform default width turned off, the dialog's width comes only from the widthIn
    // cap below: 760dp when wide, otherwise 480dp.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // Modifier order matters here: the outer 16dp is a margin from the screen edge, the box
        // fills up to the cap, and the inner 18dp sits inside the scroll, so tall content scrolls
        // within the dialog.
        Column(
            Modifier.padding(16.dp).widthIn(max = if (wide) 760.dp else 480.dp).fillMaxWidth().boxed(12.dp)
                .verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight pushes the close button to the right edge. That button calls the same
                // onDismiss as a tap outside the dialog.
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Qf.ink)
                CloseX(onDismiss)
            }
            content()
            if (actions != null)
                // The footer buttons are right-aligned with 8dp between them and wrap when they do
                // not fit.
                FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalArrangement = gap8, content = actions)
        }
    }
}

/** Yes/no question; the trailing lambda is the confirm. */
@Composable
fun Confirm(title: String, message: String, confirmLabel: String, tone: String, onCancel: () -> Unit, onConfirm: () -> Unit) =
    Modal(title, onCancel, actions = {
        Btn("Cancel") { onCancel() }
        Btn(confirmLabel, tone) { onConfirm() }
    }) { Text(message, color = Qf.ink) }

/**
 * Up to [columns] columns, as many as fit at [min] each, [gap] apart;
 * the columns share the width when [stretch], else keep their minimum width.
 */
@Composable
fun Grid(
    columns: Int,
    min: Dp = 150.dp,
    gap: Dp = 12.dp,
    stretch: Boolean = true,
    content: @Composable () -> Unit,
) {
    // A custom Layout, so the column count can depend on the width it is actually given.
    Layout(content, Modifier.fillMaxWidth()) { ms, c ->
        val g = gap.roundToPx()
        val cw = min.roundToPx()
        // One more gap is added to the width because n columns need only n - 1 gaps. For example,
        // maxWidth 1000px, gap 30px and min 300px give (1000 + 30) / (300 + 30) = 3, which columns
        // = 2 then caps at 2. maxOf keeps the range valid when columns is 0 or negative, and the
        // result is never below 1.
        val n = ((c.maxWidth + g) / (cw + g)).coerceIn(1, maxOf(1, columns))
        // With stretch, the above gives (1000 - 30) / 2 = 485px per column. Without it, each
        // column stays 300px wide, or the full width if that is smaller.
        val w = if (stretch) (c.maxWidth - g * (n - 1)) / n else minOf(cw, c.maxWidth)
        // Every child is measured at exactly w and grouped in order into rows of n, so only the
        // last row can be short.
        val rows = ms.map { it.measure(Constraints(minWidth = w, maxWidth = w)) }.chunked(n)
        // Each row is as tall as its tallest child; shorter children stay top-aligned.
        val hs = rows.map { r -> r.maxOf { it.height } }
        // The height is the row heights plus one gap between each pair of rows. With no children
        // there are no rows, so the height is 0.
        layout(c.maxWidth, hs.sum() + g * maxOf(0, rows.size - 1)) {
            var y = 0
            rows.forEachIndexed { i, r ->
                r.forEachIndexed { j, p -> p.place(j * (w + g), y) }
                y += hs[i] + g
            }
        }
    }
}

/** Two-column form grid (one column on a narrow screen). */
@Composable
fun FormGrid(modifier: Modifier = Modifier, content: @Composable () -> Unit = {}) =
    Box(modifier) { Grid(2, min = 240.dp, content = content) }

/** Label/value rows built with [KVScope]. */
@Composable
fun KV(content: KVScope.() -> Unit) {
    // The content builder runs at once, outside composition, to collect the rows; only each row's
    // value is composed.
    val rows = KVScope().apply(content).rows
    Column(verticalArrangement = gap8) {
        rows.forEach { (label, value) ->
            Row {
                // The fixed 130dp label column lines up all the values in one column.
                Text(label, Modifier.width(130.dp).padding(end = 8.dp), color = Qf.inkSoft, fontSize = 13.sp)
                Box(Modifier.weight(1f)) { value() }
            }
        }
    }
}

/** Tab strip of (key, label) pairs; tabs named in [errTabs] show in the danger colour. */
@Composable
fun Tabs(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, errTabs: Set<String> = emptySet()) {
    // Scrolls sideways, so a long list of tabs is not squeezed.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        tabs.forEach { (key, text) ->
            val on = key == selected
            // IntrinsicSize.Max sizes the column to its text, so the underline below is exactly as
            // wide as the label.
            Column(Modifier.width(IntrinsicSize.Max).clickable { onSelect(key) }) {
                // An error tab takes the danger colour and a trailing bullet even when it is
                // selected; the selected tab is marked by its weight and underline.
                Text(
                    if (key in errTabs) "$text •" else text, Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                    color = if (key in errTabs) Qf.danger else if (on) Qf.accent else Qf.inkSoft,
                    fontSize = 14.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                )
                // The thin line runs under every tab and turns into the accent underline on the
                // selected one.
                Box(Modifier.fillMaxWidth().height(2.dp).background(if (on) Qf.accent else Qf.line))
            }
        }
    }
}

/** Tabs keyed by their names, labelled through `label()`. */
@Composable
fun Tabs(tabs: List<String>, selected: String, onSelect: (String) -> Unit) = Tabs(tabs.map { it to label(it) }, selected, onSelect)

/**
 * Another name for the string-list Tabs.
 */
@Composable
fun TabBar(tabs: List<String>, selected: String, onSelect: (String) -> Unit) = Tabs(tabs, selected, onSelect)

/** Coloured notice box; tones "info", "ok", "warn", "danger". */
@Composable
fun Banner(text: String, tone: String = "info") = Banner(tone) { Text(text, fontSize = 13.5.sp, lineHeight = 19.sp) }

@Composable
fun Banner(tone: String, content: @Composable ColumnScope.() -> Unit) {
    // toneColors gives the (background, foreground) pair for the tone.
    val (bg, fg) = toneColors(tone)
    // Providing the foreground as LocalContentColor lets any Text inside take the tone's colour
    // without setting a colour itself.
    CompositionLocalProvider(LocalContentColor provides fg) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(bg).padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

/** KPI tile: label, figure (in the [tone]'s colour) and a small line. */
@Composable
fun Stat(label: String, value: String, sub: String? = null, tone: String? = null) {
    Column(Modifier.fillMaxWidth().boxed().padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label.uppercase(), color = Qf.inkSoft, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.5.sp)
        // Only the figure takes the tone, using the foreground half of its colour pair; the label
        // and sub line stay in the soft ink colour.
        Text(value, color = if (tone != null) toneColors(tone).second else Qf.ink, fontFamily = display,
            fontWeight = FontWeight.SemiBold, fontSize = 22.sp)
        if (!sub.isNullOrEmpty()) Small(sub)
    }
}

/**
 * A Stat with no sub line and no tone.
 */
@Composable
fun KpiCard(label: String, value: String) = Stat(label, value)

@Composable
fun Loading(text: String = "Loading…") {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Qf.accent, strokeWidth = 2.dp)
        Text(text, color = Qf.inkSoft, fontSize = 13.sp)
    }
}

@Composable
fun Empty(text: String) = Text(text, Modifier.padding(horizontal = 16.dp, vertical = 22.dp), color = Qf.inkFaint, fontSize = 13.5.sp)

/** × button. */
@Composable
fun CloseX(onClick: () -> Unit) =
    IconButton(onClick, Modifier.semantics { contentDescription = "Close" }) { ModIcon("cross", 20.dp, Qf.inkSoft) }

/** The content once a company is chosen; until then a note asking for one. */
@Composable
fun NeedClient(what: String, content: @Composable () -> Unit) {
    // A client of 0 means no company is chosen yet.
    if (LocalApp.current.client != 0) content() else Banner("Choose a company to see its $what.")
}

/** A list row that shows whether it is [selected] and reacts to taps. */
fun Modifier.active(selected: Boolean, onClick: () -> Unit): Modifier =
    background(if (selected) Qf.accentSoft else Color.Transparent).clickable(onClick = onClick)

/**
 * Takes plain integers and treats them as dp.
 */
fun Modifier.pad(h: Int, v: Int): Modifier = padding(horizontal = h.dp, vertical = v.dp)

/** Picture or initials; [fit] shows the whole picture in a rounded square (logos), else a cropped circle. */
@Composable
fun Avatar(url: String?, name: String, size: Dp, fit: Boolean) {
    // The initials are passed to Picture as its trailing content. The clip and background apply to
    // both, so the initials sit on the same grey circle or square as a picture would.
    Picture(url, Modifier.size(size).clip(if (fit) RoundedCornerShape(6.dp) else CircleShape).background(Qf.surface2),
        scale = if (fit) ContentScale.Fit else ContentScale.Crop) {
        // Initials come from the first two words that are not blank: "mary  jane doe" gives "MJ",
        // a single word gives one letter and an empty name gives none. The font is 0.38 of the
        // avatar size, so 40dp gives 15.2sp.
        Text(name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
            color = Qf.inkSoft, fontSize = (size.value * 0.38f).sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A label with a small avatar before it ([square] for logos). */
@Composable
fun WithAvatar(url: String?, label: String, square: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = gap8) {
        // The avatar is a fixed 22dp, small enough to sit on one text line.
        Avatar(url, label, 22.dp, square)
        Text(label)
    }
}

/** A tappable box that looks like an input: the value (or a faint [placeholder] text) and an optional icon. */
@Composable
fun FieldBox(text: String, placeholder: Boolean, icon: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().boxed(9.dp).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = gap8,
    ) {
        if (icon != null) ModIcon(icon, 18.dp, Qf.inkSoft)
        // The text is limited to one line so the box keeps the same height as an input;
        // placeholder only changes its colour.
        Text(text, Modifier.weight(1f), color = if (placeholder) Qf.inkFaint else Qf.ink, maxLines = 1)
        ModIcon("chevronDown", 18.dp, Qf.inkSoft)
    }
}

/** An HTML document in a WebView under a toolbar. */
@Composable
fun DocScreen(html: String, toolbar: @Composable FlowRowScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        FlowRow(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = gap8, verticalArrangement = gap8, content = toolbar)
        // The WebView is created once by the factory. The update block loads the html into it, and
        // weight(1f) gives it all the height left below the toolbar.
        AndroidView({ WebView(it) }, Modifier.fillMaxWidth().weight(1f).background(Qf.surface)) {
            it.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        }
    }
}
