package com.calrobex.bridgehr.staff

/** Hero figure plus its change chip, optional sub-note, links, sparkline and footer stats. */
internal class DashHero(
  val label: String,
  val value: DashVal,
  val chip: DashChip?,
  val sub: String?,
  val next: DashLink?,
  val spark: List<Double>,
  val foot: List<DashFoot>,
  val link: DashLink?,
)
