package com.calrobex.bridgehr.staff

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

// Shows the tooltip while the legend entry is held and hides it on release.
internal suspend fun legendRowPressAction(
  scope: PressGestureScope,
  offset: Offset,
  tip: DashBoxTip,
  ref: DashRef,
  arc: DashArc,
  pressed: MutableState<Boolean>,
  tipLines: State<List<String>>,
) {
  // Set pressed before showing the tip so the row highlights together with the tooltip.
  pressed.value = true
  tip.show(ref.c, offset, arc.s.name, tipLines.value)
  // tryAwaitRelease returns on both release and cancellation, so the reset below always runs and
  // the tooltip never stays stuck open.
  scope.tryAwaitRelease()
  pressed.value = false
  tip.leave()
}
