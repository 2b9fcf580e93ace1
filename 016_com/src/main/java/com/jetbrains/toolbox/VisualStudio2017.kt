/*
 * Collects Visual Studio 2017-and-later instances through the native Win32 interop, turning each
 * callback's four values into a VisualStudio2017Instance and returning them as a list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.a.W8

object VisualStudio2017 {

    private val enumerationFailedMessage = ""

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        return try {
            val results = mutableListOf<VisualStudio2017Instance>()

            // The callback appends instances in the order the native side reports them; the list
            // is returned once the call completes.
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, installPath ->
                results.add(
                    VisualStudio2017Instance(instanceId, displayName, version, installPath)
                )
            }

            results
        } catch (throwable: Throwable) {
            W8.c(throwable, enumerationFailedMessage)
            emptyList()
        }
    }
}
