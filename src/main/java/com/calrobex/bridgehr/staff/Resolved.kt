package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.ui.NavModule
import com.calrobex.bridgehr.ui.NavPage

/** Result of resolving a navigation path: module, page and the remaining segments. */
class Resolved(val mod: NavModule?, val page: NavPage?, val rest: List<String>)
