/*
 * Exposes FileContentUtils.isUnrestrictedAccess() as a private Boolean function object; invoke and
 * checkKeychainAvailable return that same result.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.FileContentUtils

private object KeychainAvailabilityCheck : () -> Boolean {

    override fun invoke(): Boolean = checkKeychainAvailable()

    fun checkKeychainAvailable(): Boolean {
        return FileContentUtils.isUnrestrictedAccess()
    }
}
