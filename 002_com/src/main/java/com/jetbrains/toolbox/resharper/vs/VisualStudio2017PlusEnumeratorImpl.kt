/*
 * Collects every VS 2017+ install reported through the native callback. Each instance's values are
 * converted into a VisualStudio2017PlusInstance with a trimmed display name. Any throwable during
 * enumeration is logged rather than thrown, and whatever instances were added before the failure
 * are still returned.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class VisualStudio2017PlusEnumeratorImpl : VisualStudio2017PlusEnumerator {
    override fun enumerateInstances(): Set<VisualStudio2017PlusInstance>  {
        val result = linkedSetOf<VisualStudio2017PlusInstance>()
        try {
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, installPath ->
                result.add(VisualStudio2017PlusInstance(
                    instanceId.toString(),
                    displayName.toString().trim(),
                    BuildNumber(version.toString()),
                    installPath.toString().toPath()))
            }
        } catch (t: Throwable) {
            Logger.warn(t, "Unable to enumerate Visual Studio 2017 instances")
        }
        return result
    }
}
