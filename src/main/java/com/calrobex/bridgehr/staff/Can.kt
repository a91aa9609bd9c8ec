package com.calrobex.bridgehr.staff

/** Per-module role flags. */
class Can(
  val list: Boolean,
  val view: Boolean,
  val create: Boolean,
  val edit: Boolean,
  val archive: Boolean,
  val delete: Boolean,
)
