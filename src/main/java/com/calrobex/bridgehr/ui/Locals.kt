package com.calrobex.bridgehr.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.calrobex.bridgehr.Api

/** The staff portal's [Ctx], provided by the shell. */
val LocalApp = staticCompositionLocalOf<Ctx> { error("No Ctx provided") }

/** The signed-in [Api], provided at the top of the app. */
val LocalApi = staticCompositionLocalOf<Api> { error("No Api provided") }

/** [path] scoped to the active company: `client=<id>` is appended, nothing when [client] is 0. */
fun cq(path: String, client: Int): String =
    if (client == 0) path else path + (if ('?' in path) "&" else "?") + "client=" + client
