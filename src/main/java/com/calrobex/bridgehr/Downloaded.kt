/*
 * Bundles raw bytes with their MIME type and an optional filename.
 */
package com.calrobex.bridgehr

class Downloaded(val bytes: ByteArray, val mime: String, val filename: String?)
