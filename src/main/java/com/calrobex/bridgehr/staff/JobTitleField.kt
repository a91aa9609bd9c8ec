/*
 * Hands a form and the job_title key to FInput; jobTitleInput builds and invokes the wrapper.
 */
package com.calrobex.bridgehr.staff

import androidx.compose.runtime.Composable

class JobTitleField(private val form: Form) {

    @Composable
    operator fun invoke() {
        FInput(form, "job_title")
    }
}
@Composable fun jobTitleInput(form: Form) = JobTitleField(form)()
