package com.calrobex.bridgehr.staff

import kotlinx.serialization.json.JsonObject

/** Everything the dashboard grid renders. */
internal class DashModel(
  val hero: DashHero,
  val kpis: List<DashCard>,
  val rings: List<DashRing>,
  val counters: List<DashCard>,
  val pills: List<DashPill>,
  val boards: List<DashBoard>,
  val daily: List<JsonObject>,
  val hourly: List<JsonObject>,
  val trend: List<JsonObject>,
  val revenue: List<JsonObject>,
  val cur: JsonObject?,
  val donut: List<DashSlice>?,
  val stat: List<JsonObject>,
  val clientRows: List<JsonObject>,
  val ageing: JsonObject?,
  val feed: List<JsonObject>,
)
