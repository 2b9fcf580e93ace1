/*
 * Collects the Visual Studio 2017-and-later instances reported by NativeInteropWin32, wrapping
 * each callback's four strings in a VisualStudio2017Instance in callback order. If the native
 * enumeration throws any Throwable, errors included, the exception goes to W7.i.c with
 * failureMessage and an empty list is returned. Any instances gathered before the failure are then
 * dropped.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.a.W7

object VisualStudio2017 {
    private val failureMessage = decode(94, prepareChars(""))

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        val instances = ArrayList<VisualStudio2017Instance>()
        try {
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
                override fun onInstance(instanceId: String, displayName: String, version: String, installPath: String) {
                    instances.add(VisualStudio2017Instance(instanceId, displayName, version, installPath))
                }
            })
        } catch (ex: Throwable) {
            W7.i.c(ex, failureMessage)

            return emptyList()
        }

        return instances
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // Single characters get an extra mask
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x43).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven characters: index 9 gives 9 % 7 = 2, so mask 100.
            val mask = when (index % 7) {
                0 -> 1
                1 -> 82
                2 -> 100
                3 -> 121
                4 -> 9
                5 -> 108
                else -> 67
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
