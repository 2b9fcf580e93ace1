/*
 * Lists Visual Studio 2017-or-later installations through a native Win32 call. The call reports
 * each instance to a callback, which gathers them into a list. On any failure the error is logged
 * with a message that was restored when the object was initialized, and the result is an empty
 * list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

internal object VisualStudio2017 {
    /**
     * Restored once at object initialization with seed 72, so the catch block does no work on its
     * message.
     */
    private val errorMessage: String = decode(72, unmask(""))

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        try
        {
            val list = ArrayList<VisualStudio2017Instance>()
            // The native call invokes this callback once per instance, and instances are appended
            // in the order they are reported.
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
                override fun invoke(instanceId: String, installationPath: String, installationVersion: String, displayName: String) {
                    list.add(VisualStudio2017Instance(instanceId, installationPath, installationVersion, displayName))
                }
            })
            return list
        }
        catch (ex: Throwable)
        {
            // Catching Throwable means errors from the native layer are also logged here.
            // Instances already gathered before the failure are dropped, because the empty list is
            // returned instead.
            Logger.c(ex, errorMessage)
        }
        return listOf()
    }

    // String constants are stored masked; these two steps restore them.
    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x48).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 59
                1 -> 65
                2 -> 121
                3 -> 97
                4 -> 100
                5 -> 49
                else -> 72
            }
            // With seed 72, index 0 is xored with 72 xor 59 = 115.
            chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
