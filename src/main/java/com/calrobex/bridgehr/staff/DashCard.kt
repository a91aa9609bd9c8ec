package com.calrobex.bridgehr.staff

/** One counter card. */
internal class DashCard(
  val key: String,
  val icon: String,
  val tone: String,
  val value: DashVal,
  val label: String,
  val note: String? = null,
  val route: String? = null,
)
