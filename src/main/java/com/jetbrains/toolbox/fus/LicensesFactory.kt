/*
 * Zero-argument function object returning a new LicenseEventField on every call.
 */
package com.jetbrains.toolbox.fus

internal object LicensesFactory : () -> LicenseEventField {
    override fun invoke(): LicenseEventField {
        return LicenseEventField()
    }
}
