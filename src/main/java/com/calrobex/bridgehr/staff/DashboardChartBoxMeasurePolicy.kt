package com.calrobex.bridgehr.staff

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The chart box: the chart filler measured with no minimum height and laid out
 * across the bounded width, plus the tooltip floated over it next to the hovered
 * point when a [DashTip] is set. The tooltip never changes the box's size; it
 * sits to the point's left when the tip is flipped and is kept inside the box's
 * margins.
 */
internal class DashboardChartBoxMeasurePolicy(
    private val tip: DashTip?,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Dropping the minimum height lets the filler report its natural height; the box then pads
        // up to the incoming minimum itself.
        val filler = measurables[0].measure(constraints.copy(minHeight = 0))
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else filler.width
        val height = max(filler.height, constraints.minHeight)
        // Unconstrained so the tooltip takes its own size; it is placed afterwards and never
        // affects the box size.
        val popup = measurables.getOrNull(1)?.measure(Constraints())
        return layout(width, height) {
            filler.place(0, 0)
            if (popup != null && tip != null) {
                val gap = 14.dp.toPx()
                val margin = 4.dp.toPx()
                val w = popup.width.toFloat()
                // The min keeps the right edge within the margin; coercing afterwards means the
                // left margin wins when the tooltip is wider than the box.
                val left = min(
                    if (tip.flip) tip.x - gap - w else tip.x + gap,
                    width - w - margin,
                ).coerceAtLeast(margin)
                // Starts one gap above the point; if that would overflow the bottom, it is pulled
                // up so its bottom sits one margin inside the box.
                val top = (tip.y - gap).let {
                    if (it + popup.height > height - margin) height - popup.height - margin else it
                }.coerceAtLeast(margin)
                // Draw the tooltip above the chart content.
                popup.place(left.roundToInt(), top.roundToInt(), zIndex = 5f)
            }
        }
    }
}
