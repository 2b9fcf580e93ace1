/*
 * Collects the installations that NativeInteropWin32.enumerateVisualStudio2017PlusInstances
 * reports. It passes an anonymous callback that turns each report into a VisualStudio2017Instance
 * and appends it to a local list, and that list is returned once the native call comes back. Any
 * Throwable is handed with a message to Logger.c, and the method then returns an empty list. The
 * message is decoded once, with key 40, when the object initializes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import org.tinylog.kotlin.Logger

object VisualStudio2017 {
    /**
     * Decoded at object initialization, so the catch path does no decoding of its own.
     */
    private val enumerationErrorMessage =
        xorDecode(
            40,
            prepareChars("")
        )

    fun enumerateInstances(): List<VisualStudio2017Instance> {
        try {
            // A new list is made on each call, so separate enumerations never share results.
            val instances: MutableList<VisualStudio2017Instance> = ArrayList()
            NativeInteropWin32.enumerateVisualStudio2017PlusInstances(object : NativeInteropWin32.VisualStudio2017InstanceCallback {
                override fun onVisualStudioInstance(
                    instanceId: String,
                    installationPath: String,
                    installationVersion: String,
                    displayName: String
                ) {
                    // The four callback arguments go to the constructor in the same order they
                    // arrive.
                    instances.add(
                        VisualStudio2017Instance(
                            instanceId,
                            installationPath,
                            installationVersion,
                            displayName
                        )
                    )
                }
            })

            return instances
        } catch (throwable: Throwable) {
            Logger.c(throwable, enumerationErrorMessage)
        }

        return emptyList()
    }

    // Single-character constants carry one extra XOR before decoding
    private fun prepareChars(value: String): CharArray {
        // toCharArray gives a fresh array, so the caller's string is untouched.
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x45).toChar()
        }
        return chars
    }

    // Decrypts a string constant with a rolling seven-step XOR mask
    private fun xorDecode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 26
                1 -> 88
                2 -> 57
                3 -> 74
                4 -> 4
                5 -> 46
                else -> 69
            }
            // Each character is XORed with key XOR mask, where the mask index is the position
            // modulo 7.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
