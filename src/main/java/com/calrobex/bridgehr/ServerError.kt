package com.calrobex.bridgehr

import java.io.IOException

/** An error response from the server, keeping its HTTP status. */
class ServerError(val status: Int, message: String) : IOException(message)
