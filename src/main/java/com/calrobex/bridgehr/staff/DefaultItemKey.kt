package com.calrobex.bridgehr.staff

// Lazy list item key: none, so items are keyed by position.
object DefaultItemKey : (Any?) -> Any? {
    /**
     * Returning null means no key is given, so the list falls back to item position.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
