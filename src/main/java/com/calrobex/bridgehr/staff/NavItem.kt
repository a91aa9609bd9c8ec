package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.NavPage

// One Staff sidebar entry. `pages` are the routes folded under this entry;
// `tabs` and `settings` select how the entry is laid out.
class NavItem(
    val key: String,
    val label: String,
    val icon: String,
    val path: String,
    val pages: List<NavPage>,
    val tabs: Boolean,
    val settings: Boolean = false,
)
