package com.calrobex.bridgehr.ui

/** A navigation module with its pages. */
class NavModule(
    val code: String, val name: String, val icon: String, val blurb: String,
    val color: String, val stage: String, val pages: List<NavPage>,
)
