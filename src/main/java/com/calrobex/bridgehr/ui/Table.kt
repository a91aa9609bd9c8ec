package com.calrobex.bridgehr.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrobex.bridgehr.ksh
import com.calrobex.bridgehr.str
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

private val CELL_PAD_H = 10.dp
private val CELL_PAD_V = 8.dp

// Rows arrive as parsed JSON objects; each [Col] picks a column key and an
// optional renderer. Shows a loading state while rows are null, an empty state
// for no rows, and at most 150 rows until "Show all" is pressed.
@Composable
fun Table(
    rows: List<JsonObject>?,
    cols: List<Col>,
    onRowClick: ((JsonObject) -> Unit)? = null,
    emptyText: String = "Nothing here yet.",
    /** Rich empty state; when non-null it replaces [emptyText] and its style. */
    emptyContent: @Composable (() -> Unit)? = null,
    /** Bold totals row keyed by column key. */
    footer: Map<String, @Composable () -> Unit>? = null,
    modifier: Modifier = Modifier,
) {
    if (rows == null) {
        Box(modifier.fillMaxWidth().boxed()) { Loading() }
        return
    }
    if (rows.isEmpty()) {
        Box(modifier.fillMaxWidth().boxed()) {
            if (emptyContent != null) {
                Box(Modifier.padding(horizontal = 16.dp, vertical = 22.dp)) { emptyContent() }
            } else {
                Empty(emptyText)
            }
        }
        return
    }
    // The count resets whenever a different rows list arrives. After "Show all" is pressed it
    // stays at rows.size until that happens.
    var visible by remember(rows) { mutableIntStateOf(minOf(rows.size, 150)) }
    // The full list is passed on unchanged once everything is visible. Otherwise a subList view is
    // used, which avoids copying.
    val shown = if (visible >= rows.size) rows else rows.subList(0, visible)

    Column(modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .boxed(),
        ) { TableGrid(shown, cols, onRowClick, footer) }
        if (visible < rows.size) {
            Box(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                LinkBtn("Show all ${rows.size} (showing $visible)") { visible = rows.size }
            }
        }
    }
}

/**
 * Draws the header, every body row and the optional footer as one custom
 * [Layout]: each cell is measured once, the shared column widths are settled
 * (growing to absorb leftover viewport width when the natural widths fall
 * short), then each row's full-width background band and its cells are placed.
 */
@Composable
private fun TableGrid(
    list: List<JsonObject>,
    cols: List<Col>,
    onRowClick: ((JsonObject) -> Unit)?,
    foot: Map<String, @Composable () -> Unit>?,
) {
    // The card's actual width (set by the outer fillMaxWidth). The outer
    // horizontalScroller hands the Layout infinite width so a wide table can
    // overflow and scroll; we capture the real viewport to stretch columns into.
    val viewport = remember { IntArray(1) }
    // Rows 0..list.size are the body (row 0 is the header); an optional footer
    // occupies the next row so it spans the full table width.
    val nRows = list.size + 1 + (if (foot != null) 1 else 0)

    Box(
        Modifier
            .fillMaxWidth()
            .layout { measurable, constraints ->
                viewport[0] = if (constraints.hasBoundedWidth) constraints.maxWidth else 0
                // The content is measured with the incoming constraints unchanged, so this
                // modifier only records the width and changes no sizes.
                val p = measurable.measure(constraints)
                layout(p.width, p.height) { p.place(0, 0) }
            }
            .horizontalScroll(rememberScrollState()),
    ) {
        Layout(content = {
            // Header background band; when no column has a label, row 0 stays empty and takes no height.
            val head = cols.any { it.label.isNotEmpty() }
            Box(Modifier.layoutId(RowBg(0)).then(if (head) Modifier.background(Qf.surface2) else Modifier))
            cols.forEachIndexed { i, c ->
                Box(Modifier.layoutId(CellId(0, i)).then(if (head) Modifier.padding(horizontal = CELL_PAD_H, vertical = CELL_PAD_V) else Modifier)) {
                    if (head) Text(
                        c.label.uppercase(), color = Qf.inkSoft, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold, letterSpacing = 0.4.sp,
                        softWrap = false, maxLines = 1,
                    )
                }
            }
            list.forEachIndexed { idx, r ->
                val row = idx + 1
                // Body-row background band with a 1px line along its top edge
                // (no cell borders between).
                var band = Modifier
                    .layoutId(RowBg(row))
                    .drawBehind {
                        drawLine(
                            color = Qf.line,
                            start = Offset(0f, 0f),
                            end = Offset(size.width, 0f),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                // Only body rows get a click target. It sits on the full-width band, so clicks
                // anywhere in the row hit it, including padding between cells.
                if (onRowClick != null) band = band.clickable { onRowClick(r) }
                // The band is emitted before the row's cells, so the cells draw on top of it and
                // the band's line and background stay behind the text.
                Box(band)
                cols.forEachIndexed { ci, c ->
                    Box(Modifier.layoutId(CellId(row, ci)).padding(horizontal = CELL_PAD_H, vertical = CELL_PAD_V)) {
                        val custom = c.render
                        ProvideTextStyle(
                            TextStyle(
                                color = Qf.ink, fontSize = 13.sp, lineHeight = 18.sp,
                                fontFeatureSettings = if (c.right) "tnum" else null,
                            ),
                        ) {
                            // A custom renderer gets the whole row object and takes over entirely.
                            // The faint styling for blank cells does not apply to it.
                            if (custom != null) custom(r)
                            else Text(cellText(r, c.key), color = if (blank(r, c.key)) Qf.inkFaint else Qf.ink)
                        }
                    }
                }
            }
            if (foot != null) {
                // The footer index comes right after the last body row. This matches the extra
                // slot counted in nRows.
                val fRow = list.size + 1
                Box(
                    Modifier
                        .layoutId(RowBg(fRow))
                        .background(Qf.surface2)
                        .drawBehind {
                            drawLine(
                                color = Qf.line, start = Offset(0f, 0f),
                                end = Offset(size.width, 0f), strokeWidth = 1.dp.toPx(),
                            )
                        },
                )
                cols.forEachIndexed { ci, c ->
                    Box(Modifier.layoutId(CellId(fRow, ci)).padding(horizontal = CELL_PAD_H, vertical = CELL_PAD_V)) {
                        ProvideTextStyle(
                            TextStyle(
                                color = Qf.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                fontFeatureSettings = "tnum",
                            ),
                        ) { foot[c.key]?.invoke() }
                    }
                }
            }
        }) { measurables, constraints ->
            val nCols = cols.size
            // Partition the measurables into the background bands and the
            // per-cell slots by their layout id, so order doesn't matter.
            val bgs = arrayOfNulls<Measurable>(nRows)
            // Every body and footer row fills all nCols slots and gets one RowBg. The !! lookups
            // below depend on this holding for every row index in 0 until nRows.
            val slots = Array(nRows) { arrayOfNulls<Measurable>(nCols) }
            for (m in measurables) {
                when (val id = m.layoutId) {
                    is RowBg -> bgs[id.row] = m
                    is CellId -> slots[id.row][id.col] = m
                }
            }
            // Measure every cell once, capped at the column's max width so long
            // text wraps inside it.
            val placeables = Array(nRows) { r ->
                Array(nCols) { c ->
                    slots[r][c]!!.measure(
                        Constraints(maxWidth = cols[c].maxWidth.roundToPx()),
                    )
                }
            }
            // Natural (auto-fit) widths; then if the table is narrower than the
            // card, grow every column proportionally to fill the width.
            val colW = IntArray(nCols) { c ->
                maxOf(cols[c].minWidth.roundToPx(), (0 until nRows).maxOf { placeables[it][c].width })
            }
            // A table with no columns gives tableW 0. It then skips the stretch and lays out at
            // zero width.
            var tableW = colW.sum()
            val avail = viewport[0]
            // This is skipped when the viewport was unbounded (avail is 0) or the table already
            // fills or overflows the card. The tableW > 0 check also guards the division below
            // against zero.
            if (avail > tableW && tableW > 0) {
                var extra = avail - tableW
                var used = 0
                for (c in 0 until nCols) {
                    // Each column grows by its share of the leftover width, and the last column
                    // takes whatever rounding left over, so the widths add up to exactly avail.
                    // For example, widths 100 and 300 with avail 500 give extra 100; the first
                    // column grows by 25 and the last by 100 - 25 = 75. The Long product keeps
                    // extra * colW from overflowing Int on very wide tables.
                    val grow = if (c == nCols - 1) extra - used else (extra.toLong() * colW[c] / tableW).toInt()
                    colW[c] += grow
                    used += grow
                }
                tableW = avail
            }
            // A row is as tall as its tallest cell, so wrapped text in one column makes the whole
            // band taller. This needs nCols > 0, because maxOf throws on an empty range.
            val rowH = IntArray(nRows) { r -> (0 until nCols).maxOf { placeables[r][it].height } }
            // Full-width background bands, one per row.
            val bgPlaceables = Array(nRows) { r ->
                bgs[r]!!.measure(Constraints.fixed(tableW, rowH[r]))
            }
            layout(tableW, rowH.sum()) {
                var y = 0
                for (r in 0 until nRows) {
                    bgPlaceables[r].place(0, y)
                    var x = 0
                    for (c in 0 until nCols) {
                        val p = placeables[r][c]
                        // Right-aligned columns put each cell flush with the column's right edge.
                        // This lines up tabular ("tnum") figures.
                        val px = if (cols[c].right) x + colW[c] - p.width else x
                        p.place(px, y)
                        x += colW[c]
                    }
                    y += rowH[r]
                }
            }
        }
    }
}

/** True when the cell has no value, so it is drawn in the faint ink color. */
private fun blank(r: JsonObject, k: String): Boolean {
    val e = r[k] ?: return true
    // An explicit JSON null counts as blank, the same as a missing key.
    if (e is JsonNull) return true
    // Only an empty string counts as blank. Numbers, booleans, and whitespace-only strings are
    // drawn in normal ink.
    if (e is JsonPrimitive && e.isString && e.content.isEmpty()) return true
    return false
}

/** Cell display value. "—" when absent, null or empty; Yes/No for booleans. */
fun cellText(r: JsonObject, k: String): String {
    val e = r[k]
    return when {
        e == null -> "—"
        e is JsonNull -> "—"
        e is JsonPrimitive -> {
            // A bare true or false shows as Yes or No. The quoted string "true" is left as text
            // because the isString check skips it.
            if (!e.isString) e.booleanOrNull?.let { return if (it) "Yes" else "No" }
            // An empty string shows as "—", which matches the faint color that blank() picks for
            // the same case.
            e.contentOrNull?.takeIf { it.isNotEmpty() } ?: "—"
        }
        else -> e.toString()
    }
}

/** Two-line cell: main text plus an optional small line below it. */
@Composable
fun TCell(main: String, sub: String? = null, semiBold: Boolean = true, color: Color = Qf.ink) {
    Column {
        Text(main, color = color, fontWeight = if (semiBold) FontWeight.SemiBold else null)
        // Both null and an empty sub skip the second line, so no empty Small line adds height.
        if (!sub.isNullOrEmpty()) Small(sub)
    }
}

/** One cell of a [Table] built row by row: a value and an optional style ("mono"). */
class Cell(val v: Any?, val style: String? = null)

/**
 * Headerless table whose rows are lists of [Cell]s; numbers (the [right] figures) sit right as
 * Ksh amounts, and [actions] adds a last column.
 */
@Composable
fun Table(
    rows: List<JsonObject>?,
    right: Set<String> = emptySet(),
    actions: (@Composable (JsonObject) -> Unit)? = null,
    cells: (JsonObject) -> List<Cell>,
) {
    val first = rows?.firstOrNull()?.let(cells).orEmpty()
    Table(rows, first.mapIndexed { i, c ->
        Col("$i", "", right = c.v is Number) { r ->
            val cell = cells(r)[i]
            val text = (if (cell.v is Number) ksh(cell.v, 2) else cell.v?.toString()).orEmpty().ifEmpty { "—" }
            if (cell.style == "mono") MonoText(text) else Text(text)
        }
    } + listOfNotNull(actions?.let { Col("", "", right = true, render = it) }))
}

@Composable
fun Table(d: DataState, right: Set<String> = emptySet(), actions: (@Composable (JsonObject) -> Unit)? = null, cells: (JsonObject) -> List<Cell>) =
    Table(d.rows, right, actions, cells)
