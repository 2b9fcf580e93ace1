/*
 * Logs the product descriptor as encoded JSON after a fixed prefix, then passes a Task that wraps
 * this object to the manager's executor through whenReady. The manager, descriptor, listener and
 * force flag are public properties of this object.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

internal class LaunchTask(val outer: UpdateManager,
                          val item: ProductDescriptor,
                          val listener: ToolListener,
                          val force: Boolean) : () -> Unit {

    companion object {

        /**
         * The prefix is built once at class initialization, first through prepare and then through
         * decode with key 109.
         */
        private val logPrefix: String = decode(109, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            // A one-character input gets an extra XOR with 0x21 (33), the same value decode uses
            // as its mask at index six.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        // Undoes the per-position XOR masking applied to embedded strings.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 29
                    1 -> 117
                    2 -> 118
                    3 -> 87
                    4 -> 89
                    5 -> 46
                    else -> 33
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

    }

    override fun invoke() {
        W8.i.b("${logPrefix}${item.toEncodedJson()}")
        // The log line is written on the calling thread before the Task is handed to whenReady.
        UpdateManager.getExecutor(outer).whenReady(Task(this))
    }
}
