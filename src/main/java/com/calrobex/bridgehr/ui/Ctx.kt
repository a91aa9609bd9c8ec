package com.calrobex.bridgehr.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.Api
import com.calrobex.bridgehr.errorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

/**
 * App-wide context: the API, the current user, the nav-module list, the client picker, and
 * navigation.
 */
class Ctx(
    val api: Api,
    /** Current user. */
    val me: Me,
    /** Nav modules. */
    val nav: List<NavModule>,
    /** Active client id. */
    val client: Int,
    val clients: List<Option>,
    /** Active route path. */
    val path: String,
    val query: Map<String, String>,
    private val grants: Set<String>,
    private val onSetClient: (Int) -> Unit,
    private val onGo: (String) -> Unit,
    private val onReplace: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onToast: (String, String?) -> Unit,
    private val onToastAction: (String, String, () -> Unit) -> Unit,
    /** Re-fetch the badge counts. */
    private val onRefreshCounts: () -> Unit,
    /** Re-fetch the current user. */
    private val onRefreshMe: () -> Unit,
    /** Sign the user out. */
    private val onLogout: () -> Unit,
    val setupLater: MutableState<Boolean>,
    /** Scope for work a screen starts that should outlive a tap; the shell may pass its own. */
    val scope: CoroutineScope = MainScope(),
) {
    /** True when the grants contain `<page>:<action>`. */
    fun can(page: String, action: String = "view"): Boolean = grants.contains("$page:$action")

    /**
     * Every navigation and toast call goes to a callback given to the constructor, so this class
     * holds no route state itself.
     */
    fun setClient(id: Int) = onSetClient(id)
    fun go(path: String) = onGo(path)

    /** Replace the current route. */
    fun replace(path: String) = onReplace(path)
    fun back() = onBack()
    /**
     * A null tone means a plain toast, while act passes "danger" for failures.
     */
    fun toast(msg: String, tone: String? = null) = onToast(msg, tone)

    /** Toast with an action button. */
    fun toastAction(msg: String, label: String, action: () -> Unit) = onToastAction(msg, label, action)

    /** Re-fetch the badge counts. */
    fun refreshCounts() = onRefreshCounts()

    /** Re-fetch the current user. */
    fun refreshMe() = onRefreshMe()

    /** Sign out. */
    fun logout() = onLogout()

    /** Open a company's page. */
    fun openClient(context: Context, id: Int) = go("/clients/view/$id")

    /** Open [url] in the browser. */
    fun openLink(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    /**
     * Run a mutating action: a success toast of [ok] (when given) on success, a danger toast of
     * the error text on failure, and a `false` return on failure.
     */
    suspend fun act(ok: String? = null, fn: suspend () -> Unit): Boolean =
        try {
            // The success toast is shown only after fn returns normally, so a throw inside fn
            // never shows the ok message.
            fn()
            if (ok != null) toast(ok)
            true
        } catch (t: CancellationException) {
            // Never swallow cancellation — it must propagate for structured concurrency to work.
            throw t
        } catch (t: Exception) {
            // Failures are reported as a danger toast and turned into a false return, so the
            // caller never sees the exception and must check the result.
            toast(errorText(t), "danger")
            false
        }
}
