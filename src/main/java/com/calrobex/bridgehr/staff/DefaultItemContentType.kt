package com.calrobex.bridgehr.staff

// Lazy list item content type: none.
object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Null puts every item under one shared content type for reuse.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
