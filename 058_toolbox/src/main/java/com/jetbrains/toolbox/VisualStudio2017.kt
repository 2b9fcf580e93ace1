/*
 * Collects the instances reported by a native Win32 interop enumeration into a list of
 * VisualStudio2017Instance values. The native enumerator calls back once per instance with its id,
 * display name, version and install path, and each callback appends one entry to a local list.
 * That list is returned when enumeration finishes. If anything is thrown, the Throwable and
 * errorMessage go to W7.i.c, and an empty list is returned instead of propagating the error.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.a.W7

object VisualStudio2017 {

    /**
     * Unmasked with key 102 once, when the object is initialized.
     */
    private val errorMessage = decode(102, toChars(""))

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        try {
            val result = mutableListOf<VisualStudio2017Instance>()
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
                // The list is local to each enumerateInstances call, so every call starts from an
                // empty list.
                override fun invoke(instanceId: String, displayName: String, version: String, installPath: String) {
                    result.add(VisualStudio2017Instance(instanceId, displayName, version, installPath))
                }
            })
            return result
        } catch (e: Throwable) {
            W7.i.c(e, errorMessage)
            return emptyList()
        }
    }

    // Undoes the mask on a single-character constant before decoding.
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x31).toChar()
        }
        return chars
    }

    // Reverses the XOR mask applied to the string constants of this class.
    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 56
                1 -> 53
                2 -> 86
                3 -> 106
                4 -> 127
                5 -> 11
                else -> 49
            }
            chars[index] = (chars[index].code xor (seed xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
