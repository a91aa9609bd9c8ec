package com.calrobex.bridgehr.staff

import com.calrobex.bridgehr.arr
import com.calrobex.bridgehr.obj
import com.calrobex.bridgehr.str
import com.calrobex.bridgehr.ui.Me
import com.calrobex.bridgehr.ui.NavModule
import com.calrobex.bridgehr.ui.NavPage
import java.net.URLDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** A sidebar group: its title ("" for none) and its entries. */
class NavGroup(val title: String, val items: List<NavItem>)

/** A group of pages on the Settings hub. */
class SettingsGroup(val title: String, val pages: List<NavPage>)

/** The sidebar: titled groups of specs. A module that no spec names gets an entry of its own at the end. */
private val LAYOUT: List<Pair<String, List<Spec>>> = listOf(
    "" to listOf(PageSpec("DASH.home", "chart"), PageSpec("PLATFORM.approvals", "check")),
    "Workforce" to listOf(ModSpec("PEOPLE"), ModSpec("CLIENT", "My company")),
    "Money" to listOf(ModSpec("PAYROLL"), ModSpec("BILLING")),
    "" to listOf(ModSpec("REPORTS"), SettingsSpec),
)

/** The module whose pages (other than those a [PageSpec] puts in the sidebar) make up the Settings hub at /settings. */
private const val SETTINGS = "PLATFORM"

/** The nav modules the server sends with the signed-in user (only the pages the user's grants open). */
fun navOf(me: Me): List<NavModule> = me.o.arr("nav").map { m ->
    NavModule(m.str("code"), m.str("name"), m.str("icon"), m.str("blurb"), m.str("color"), m.str("stage"), m.arr("pages").map { p ->
        NavPage(p.str("code"), p.str("label"), p.str("path"), p.str("group"), p.str("kind"), p.str("resource"),
            p.obj("can").orEmpty().mapValues { (it.value as? JsonPrimitive)?.booleanOrNull == true })
    })
}

/** The sidebar and the Settings hub built from [nav] and [LAYOUT]; company users ([bridge] false) see a module's client label. */
fun shellMap(nav: List<NavModule>, bridge: Boolean): ShellMap {
    // Every spec in sidebar order, flattened so the pages and modules that LAYOUT names can be
    // looked up.
    val specs = LAYOUT.flatMap { it.second }
    // Pages that have a sidebar entry of their own. They are removed from their module's entry and
    // from the Settings hub, so no page is listed twice.
    val single = specs.filterIsInstance<PageSpec>().map { it.page }.toSet()
    // The hub's pages are the PLATFORM pages minus those with their own entry and minus
    // "/settings" itself, so the hub never lists itself.
    val settings = nav.filter { it.code == SETTINGS }.flatMap { it.pages }.filter { it.code !in single && it.path != "/settings" }
    fun item(s: Spec): NavItem? = when (s) {
        is PageSpec -> nav.flatMap { it.pages }.firstOrNull { it.code == s.page }?.let { NavItem(it.code, it.label, s.icon, it.path, listOf(it), false) }
        is ModSpec -> nav.firstOrNull { it.code == s.mod }?.let { m ->
            val ps = m.pages.filter { it.code !in single }
            // A module left with no pages gets no entry. The entry opens its first page and shows
            // tabs only with two or more pages. Company users see the client label when the spec
            // has one, e.g. "My company" for CLIENT.
            if (ps.isEmpty()) null else NavItem(m.code, s.clientLabel?.takeIf { !bridge } ?: m.name, m.icon, ps[0].path, ps, ps.size > 1)
        }
        else -> if (settings.isEmpty()) null else NavItem("settings", "Settings", "gear", "/settings", settings, false, true)
    }
    // PLATFORM counts as named even though no ModSpec names it, so its pages go only to the hub
    // and to their PageSpec entries, never to the trailing group.
    val named = specs.filterIsInstance<ModSpec>().map { it.mod }.toSet() + SETTINGS
    val groups = LAYOUT.map { (title, s) -> NavGroup(title, s.mapNotNull(::item)) } +
        NavGroup("", nav.filter { it.code !in named }.mapNotNull { item(ModSpec(it.code)) })
    // Empty groups are dropped. Hub sections keep the order in which each group first appears, and
    // pages with no group go under "General".
    return ShellMap(groups.filter { it.items.isNotEmpty() },
        settings.groupBy { it.group }.map { (g, ps) -> SettingsGroup(g.ifEmpty { "General" }, ps) })
}

/** [route] without its query and #anchor. */
fun pathOf(route: String): String = route.substringBefore('#').substringBefore('?')

/** The query of [route] ("/setup?client=2" → {client=2}). */
fun queryOf(route: String): Map<String, String> = route.substringBefore('#').substringAfter('?', "").split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

/** The nav page whose path is the longest leading part of [route], its module, and the segments after it (all of them when none matches). */
fun resolve(nav: List<NavModule>, route: String): Resolved {
    // Query and anchor are removed and empty parts dropped, so "/people//x/" gives [people, x].
    fun segs(p: String) = pathOf(p).split('/').filter { it.isNotEmpty() }
    val s = segs(route)
    // Matching is by whole segments, so "/people" matches "/people/42" but not "/peoplex". A page
    // whose path has no segments never matches, or it would match every route.
    val hit = nav.flatMap { m -> m.pages.map { m to it } }.filter { (_, p) -> segs(p.path).let { it.isNotEmpty() && s.take(it.size) == it } }
        .maxByOrNull { segs(it.second.path).size }
    // Page "/people/employees" with route "/people/employees/42/edit" leaves ["42", "edit"]. When
    // paths tie in length, maxByOrNull keeps the first one.
    return Resolved(hit?.first, hit?.second, s.drop(hit?.let { segs(it.second.path).size } ?: 0))
}
