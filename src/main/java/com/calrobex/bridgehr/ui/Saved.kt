/*
 * Pairs a location string with a Uri that may be null.
 */
package com.calrobex.bridgehr.ui

import android.net.Uri

class Saved(val where: String, val uri: Uri?)
