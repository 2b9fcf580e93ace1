/*
 * Reports whether WindowsShellHelper finds an unrestricted connection, as a no-argument Boolean
 * function.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.WindowsShellHelper

private object UnrestrictedConnectionCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return WindowsShellHelper.hasUnrestrictedConnection()
    }
}
