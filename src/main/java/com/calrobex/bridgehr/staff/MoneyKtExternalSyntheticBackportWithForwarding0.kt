package com.calrobex.bridgehr.staff

/**
 * Empty class with no members, so nothing in this file can be called.
 */
public final class MoneyKtExternalSyntheticBackportWithForwarding0 {

}
