/*
 * Reports whether the registry has an unrestricted connection; callable as a function.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.Registry

object EnabledChecker : () -> Boolean {
    override fun invoke(): Boolean = isEnabled()

    fun isEnabled(): Boolean = Registry.hasUnrestrictedConnection()
}
