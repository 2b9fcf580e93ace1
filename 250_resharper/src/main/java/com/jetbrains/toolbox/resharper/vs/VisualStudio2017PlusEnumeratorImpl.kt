/*
 * Lists installed Visual Studio 2017-or-later instances by visiting them through the Win32
 * integration and turning each visit's fields into an instance record.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class VisualStudio2017PlusEnumeratorImpl : VisualStudio2017PlusEnumerator {

    override fun enumerateInstances(): Set<VisualStudio2017PlusInstance> = buildSet {
        // Any Throwable is logged rather than thrown, so callers get whatever instances were added
        // before the failure, possibly an empty set.
        try {
            Win32Integration.visitVS17PlusInstances { id, name, version, build, installPath ->
                add(VisualStudio2017PlusInstance(id, name, version, build, installPath))
            }
        } catch (t: Throwable) {
            Logger.warn(t, "Unable to enumerate Visual Studio 2017 instances")
        }
    }
}
