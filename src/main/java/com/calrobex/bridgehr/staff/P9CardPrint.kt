/*
 * Passes the P9 card's HTML and title straight to printHtml.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.ui.printHtml

internal suspend fun p9CardPrint(context: Context, html: String, title: String) {
    printHtml(context, html, title)
}
