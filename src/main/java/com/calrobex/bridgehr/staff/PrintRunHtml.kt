/*
 * Passes a run's HTML and title unchanged to the shared printHtml helper.
 */
package com.calrobex.bridgehr.staff

import android.content.Context
import com.calrobex.bridgehr.ui.printHtml

internal suspend fun printRunHtml(context: Context, html: String, title: String) { printHtml(context, html, title) }
