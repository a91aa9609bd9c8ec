package com.calrobex.bridgehr.staff

/** One ring ([DashSt]) with its title, sub line and route. */
internal class DashRing(val key: String, val title: String, val sub: String, val s: DashSt, val route: String)
