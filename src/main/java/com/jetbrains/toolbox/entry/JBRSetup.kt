/*
 * Configures JetBrains Runtime diagnostics and stores a reopen listener for other code to read.
 * setupJBR enables coroutine dumps only for snapshot builds or when test access is enabled.
 */
package com.jetbrains.toolbox.entry

import com.intellij.diagnostic.dumpCoroutines
import com.intellij.diagnostic.enableCoroutineDump
import com.jetbrains.JBR
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import java.awt.desktop.AppReopenedListener

object JBRSetup {

    /**
     * This stays null until setupOpenWindowEventListener is called, and each later call replaces
     * the stored value.
     */
    var listener: AppReopenedListener? = null

    fun setupJBR() {
        if (Build.isSNAPSHOT || isTbeTestAccessEnabled()) {
            enableCoroutinesDump()
        }
    }

    fun setupOpenWindowEventListener(listener: AppReopenedListener) {
        JBRSetup.listener = listener
    }

    private fun enableCoroutinesDump() {
        try {
            enableCoroutineDump()

            // When getJstack returns null, no dump hook is attached.
            JBR.getJstack()?.includeInfoFrom {
                "\n---------- Coroutine dump ----------\n" + dumpCoroutines() + "\n"
            }
        } catch (_: NoClassDefFoundError) {
            /* JBR.getJstack may be unavailable in this runtime */
        }
    }

}
