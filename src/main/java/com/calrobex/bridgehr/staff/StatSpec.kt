package com.calrobex.bridgehr.staff

/** Stat card spec: title, subject column and value columns. */
internal class StatSpec(
    val title: String, val whoLabel: String, val whoKey: String,
    val cols: List<Triple<String, String, Boolean>>,
    val note: String,
)
