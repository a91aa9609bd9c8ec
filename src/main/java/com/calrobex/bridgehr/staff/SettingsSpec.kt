package com.calrobex.bridgehr.staff

/** Spec with no data of its own. */
internal data object SettingsSpec : Spec
