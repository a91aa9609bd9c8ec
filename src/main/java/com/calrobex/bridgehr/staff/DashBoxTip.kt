package com.calrobex.bridgehr.staff

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * A chart-interaction tooltip. Converts the touch point into the hosting box's frame,
 * then reports the tip to [DashTipHost], flipped when it lies past 60% of the box width.
 */
internal class DashBoxTip(val id: String, private val host: DashTipHost) {
  /** Attached by the hosting box; placement is measured against its live size. */
  var coords: LayoutCoordinates? = null

  fun show(from: LayoutCoordinates?, at: Offset, title: String, lines: List<String>) {
    val box = coords
    // Falls back to the raw point when either layout is missing or detached, so the tip may then
    // sit in the wrong frame.
    val pos = if (box != null && from != null && box.isAttached && from.isAttached) box.localPositionOf(from, at) else at
    // With no box the threshold is 0, so any positive x flips; at width 500 the flip starts past
    // x=300.
    val flip = pos.x > (box?.size?.width ?: 0) * 0.6f
    host.show(DashTip(id, pos.x, pos.y, flip, title, lines))
  }

  fun leave() = host.leave()
}
