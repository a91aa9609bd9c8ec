package com.calrobex.bridgehr.staff

/** A tappable link. */
internal class DashLink(val text: String, val route: String)
