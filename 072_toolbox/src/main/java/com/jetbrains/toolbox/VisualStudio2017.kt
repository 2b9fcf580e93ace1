/*
 * Lists installed Visual Studio 2017-or-later instances through a native Win32 call, turning any
 * failure into a logged error and an empty list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.a.W9

object VisualStudio2017 {
    private val errorMessage = ""

    fun getInstances(): List<VisualStudio2017Instance> {
        return try {
            val instances = mutableListOf<VisualStudio2017Instance>()

            // The native enumerator calls this callback once per instance, and each call adds one
            // instance to the list in callback order.
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, installPath ->
                instances.add(VisualStudio2017Instance(
                    instanceId,
                    displayName,
                    version,
                    installPath))
            }

            instances
        } catch (ex: Throwable) {
            W9.i.c(ex, errorMessage)
            listOf()
        }
    }
}
