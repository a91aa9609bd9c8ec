package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.calrobex.bridgehr.ui.Field
import com.calrobex.bridgehr.ui.Me

/**
 * Renders the form fields of the add/edit user form. Reads and writes the
 * value and error maps held by the users screen. The company field is only
 * shown for client roles when the current user is a Bridge user.
 */
internal class AdminUsersFormContent(
    private val clientRole: Boolean,
    private val me: Me,
    private val errs: MutableState<Map<String, String>>,
    private val v: MutableState<Map<String, Any?>>,
) : @Composable () -> Unit {
    /**
     * Field order here is the on-screen order of the form, and each Field takes its error from
     * errs under the key that the matching input's value uses, so a renamed value key needs the
     * same rename here.
     */
    @Composable override fun invoke() {
        Field("Full name", errs.value["name"]) { NameField(v, errs) }
        Field("Email", errs.value["email"]) { EmailField(v, errs) }
        // RoleField receives me while the other inputs do not, and it is given no errs.
        Field("Role", errs.value["role"]) { RoleField(v, me) }
        // The error for this field is looked up under "tenant_id", not "company".
        if (clientRole && me.isBridge) {
            Field("Company", errs.value["tenant_id"]) { TenantField(v) }
        }
        Field("Temporary password", errs.value["password"], "At least 8 characters. Ask them to change it.") {
            PasswordField(v, errs)
        }
    }
}
