package com.calrobex.bridgehr.ui

/** A page under a module, with its permission flags. */
class NavPage(
    val code: String, val label: String, val path: String, val group: String,
    val kind: String, val resource: String, val can: Map<String, Boolean>,
)
