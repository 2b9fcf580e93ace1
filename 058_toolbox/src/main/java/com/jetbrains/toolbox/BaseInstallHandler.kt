/*
 * Provides a do-nothing base for install handlers: lifecycle hooks for install, update, cancel,
 * pause, remove and repair, plus four state hooks that take an InstallTarget stage, the
 * descriptor, a LaunchConfig and a root directory. Only getName must be supplied by a subclass.
 * prepareState and resolveState hand back their input unchanged, so a subclass that overrides
 * neither passes config and entry straight through. A companion object builds a private string
 * table once, when the class is first loaded.
 */
package com.jetbrains.toolbox

import java.io.File

internal abstract class BaseInstallHandler {

    open fun onInstall(descriptor: ProductDescriptor) {}

    open fun onUpdate(descriptor: ProductDescriptor, other: ProductDescriptor) {}

    open fun onCancel(descriptor: ProductDescriptor) {}

    open fun onPause(descriptor: ProductDescriptor) {}

    open fun onRemove(descriptor: ProductDescriptor) {}

    open fun onRepair(descriptor: ProductDescriptor) {}

    abstract fun getName(): String

    open fun prepareState(stage: InstallTarget, descriptor: ProductDescriptor, config: LaunchConfig, rootDir: File): LaunchConfig {
        return config
    }

    open fun resolveState(stage: InstallTarget, descriptor: ProductDescriptor, config: LaunchConfig, entry: ResourceEntry, rootDir: File): ResourceEntry {
        return entry
    }

    open fun applyState(stage: InstallTarget, descriptor: ProductDescriptor, config: LaunchConfig, entry: ResourceEntry, rootDir: File) {}

    open fun verifyState(stage: InstallTarget, descriptor: ProductDescriptor, config: LaunchConfig, rootDir: File) {}

    /**
     * FileBackedInstallHandler overrides this to delete its marker and version files; here it does
     * nothing.
     */
    open fun cleanup(rootDir: File) {}

    companion object {

        private val strings: Array<String>

        init {
            // Decodes the string table from two encoded segments.
            val decoded = arrayOfNulls<String>(12)
            var index = 0
            var source = ""
            var sourceLength = "".length
            // Each segment is preceded by one character whose code gives the segment's length;
            // this is the length of the first segment only.
            var segmentLength = 4
            var position = -1
            outer@ while (true) {
                var key = 74
                // Skips the length character so that substring starts on the segment's first real
                // character.
                position++
                var segment = source.substring(position, position + segmentLength)
                var secondPass = false
                while (true) {
                    // The first group is decoded with key 74; when that source runs out, the inner
                    // loop switches to the second source with key 110 and length 7 and stays in
                    // the inner loop until that source also ends.
                    val value = decode(key, prepare(segment))
                    if (secondPass) {
                        decoded[index++] = value
                        position += segmentLength
                        if (position < sourceLength) {
                            segmentLength = source[position].code
                        } else {
                            break@outer
                        }
                    } else {
                        decoded[index++] = value
                        position += segmentLength
                        if (position < sourceLength) {
                            segmentLength = source[position].code
                            continue@outer
                        }
                        source = ""
                        sourceLength = "".length
                        segmentLength = 7
                        position = -1
                    }
                    key = 110
                    position++
                    segment = source.substring(position, position + segmentLength)
                    secondPass = true
                }
            }
            strings = decoded as Array<String>
        }

        /**
         * Only a one-character segment gets an extra XOR with 0x03 before decode; longer segments
         * pass through unchanged.
         */
        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x03).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key xor a mask that repeats every seven positions; for key 74
         * the first character is XORed with 74 xor 26 = 80. Interning makes equal results share
         * one String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 26
                    1 -> 103
                    2 -> 77
                    3 -> 40
                    4 -> 93
                    5 -> 90
                    else -> 3
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
