package com.calrobex.bridgehr.staff

/** Navigation layout: the top-level groups and the settings groups. */
class ShellMap(
    val groups: List<NavGroup>,
    val settings: List<SettingsGroup>,
)
