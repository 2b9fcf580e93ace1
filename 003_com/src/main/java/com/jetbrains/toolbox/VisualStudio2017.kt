/*
 * Lists Visual Studio 2017-and-later instances through a native Win32 enumeration that reports
 * each instance to a callback, and collects them into a list. Any Throwable is logged under a
 * decoded tag and turned into an empty list, so callers get a list and no exception.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.a.W7

object VisualStudio2017 {
    private val logTag = decodeString(109, toXorChars(""))

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        return try {
            val result = mutableListOf<VisualStudio2017Instance>()
            // result is returned as soon as this call returns, so it holds only instances reported
            // before then, in callback order.
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
                override fun invoke(instanceId: String, displayName: String, version: String, installPath: String) {
                    result.add(VisualStudio2017Instance(instanceId, displayName, version, installPath))
                }
            })
            result
        } catch (t: Throwable) {
            // Catching Throwable also covers Errors, such as a native library that fails to load.
            W7.i.c(t, logTag)
            emptyList()
        }
    }
    private fun toXorChars(input: String): CharArray {
        val xorChars = input.toCharArray()
        // Strings shorter than two chars get an extra xor on their first char.
        if (xorChars.size < 2) {
            xorChars[0] = (xorChars[0].code xor 0x51).toChar()
        }
    
        return xorChars
    }
    
    private fun decodeString(param: Int, xorChars: CharArray): String {
        for ((index, _) in xorChars.withIndex()) {
            // The mask entry is picked by index % 7. For example, index 9 uses 127 xored with 109.
            xorChars[index] = (xorChars[index].code xor (param xor 
                when(index % 7) {
                    0 -> 23
                    1 -> 82
                    2 -> 127
                    3 -> 120
                    4 -> 51
                    5 -> 126
                    else -> 81
                })
            ).toChar()
        }
    
        return String(xorChars).intern()
    }
}
