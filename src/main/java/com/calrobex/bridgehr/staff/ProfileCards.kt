/*
 * Renders two cards on a staff profile screen: one for editable details and one for changing a
 * password. The caller owns all the state holders, so the cards only read and write them. A
 * successful change clears both password inputs. A failure fills the shared field-error map and
 * shows a danger toast.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calrobex.bridgehr.errorText
import com.calrobex.bridgehr.ui.Btn
import com.calrobex.bridgehr.ui.Card
import com.calrobex.bridgehr.ui.Ctx
import com.calrobex.bridgehr.ui.Me
import com.calrobex.bridgehr.ui.FormGrid
import com.calrobex.bridgehr.ui.fieldErrors
import java.util.concurrent.CancellationException

@Composable
internal fun ProfileCards(
    errs: MutableState<Map<String, String>>,
    name: MutableState<String>, phone: MutableState<String>,
    me: Me, app: Ctx,
    currentPw: MutableState<String>, newPw: MutableState<String>,
) {
    Card("Details") { ProfileCardContent(errs, name, phone, me, app) }
    Card("Change password") {
        FormGrid {
            PasswordFields(errs, currentPw, newPw)
        }
        Row(Modifier.padding(top = 2.dp)) {
        Btn("Change password", onClick = {
            try {
                // The currently typed values are sent. The inputs below are cleared only when this
                // call returns, so a failed attempt leaves them for the user to correct.
                app.api.changePassword(currentPw.value, newPw.value)
                app.toast("Password changed. Other devices are signed out.")
                currentPw.value = ""; newPw.value = ""
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Replaces the whole error map, not merges into it, so errors from an earlier
                // attempt do not linger.
                errs.value = fieldErrors(e)
                app.toast(errorText(e), "danger")
            }
        })
        }
    }
}
