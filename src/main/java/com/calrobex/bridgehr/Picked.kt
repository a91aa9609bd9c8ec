package com.calrobex.bridgehr

/** A picked file: its name, contents and MIME type. */
class Picked(val name: String, val bytes: ByteArray, val mime: String)
