/*
 * Lists the Visual Studio 2017+ installations reported by the native Win32 interop layer. The
 * native call invokes a callback for each instance, and the callback wraps the four fields in a
 * VisualStudio2017Instance. If anything fails, the result is an empty list.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
    fun enumerateInstances(): List<VisualStudio2017Instance> {
        val result = ArrayList<VisualStudio2017Instance>()
        return try {
            // Each callback call appends one instance, so the list follows the order in which the
            // native layer reports them.
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances { instanceId, installationPath, installationVersion, displayName ->
                result.add(VisualStudio2017Instance(instanceId, installationPath, installationVersion, displayName))
            }

            result
        } catch (e: Throwable) {
            Logger.c(e, enumerationErrorMessage)
            emptyList()
        }
    }

    /**
     * Built once when the object is initialized, not on each failure.
     */
    private val enumerationErrorMessage = decrypt(104, prepare(""))

    // Single-character inputs get an extra XOR before decoding.
    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return chars
    }

    // XORs every character with the seed and a position-dependent key.
    private fun decrypt(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 69
                1 -> 90
                2 -> 8
                3 -> 22
                4 -> 34
                5 -> 82
                else -> 7
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
