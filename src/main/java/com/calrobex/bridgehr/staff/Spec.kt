/*
 * An empty marker interface, implemented by the data object SettingsSpec.
 */
package com.calrobex.bridgehr.staff

internal interface Spec
