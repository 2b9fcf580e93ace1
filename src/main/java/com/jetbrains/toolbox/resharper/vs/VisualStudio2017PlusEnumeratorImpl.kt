/*
 * Collects Visual Studio 2017+ installations through a native Win32 enumeration callback and
 * converts each reported field into a model instance.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class VisualStudio2017PlusEnumeratorImpl : VisualStudio2017PlusEnumerator {
    override fun enumerateInstances(): Set<VisualStudio2017PlusInstance> = buildSet {
        try {
            // The callback runs once for each reported installation. Display names are trimmed,
            // and data-equal instances collapse in the set.
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, buildNumber, installPath ->
                add(
                    VisualStudio2017PlusInstance(
                        instanceId.toString(),
                        displayName.toString().trim(),
                        version.toString(),
                        BuildNumber(buildNumber.toString()),
                        installPath.toString().toPath()))
            }
        } catch (t: Throwable) {
            // Any throwable is caught here. Instances added before the failure stay in the
            // returned set.
            Logger.warn(t, "Unable to enumerate Visual Studio 2017 instances")
        }
    }
}
