package com.calrobex.bridgehr.staff

import kotlinx.serialization.json.JsonObject

/** One ranked board of rows, with an optional strip. */
internal class DashBoard(
  val title: String,
  val icon: String,
  val tone: String,
  val note: String,
  val slot: String,
  val empty: String,
  val emptyOk: Boolean,
  val rows: List<DashLine>,
  val strip: JsonObject? = null,
)
