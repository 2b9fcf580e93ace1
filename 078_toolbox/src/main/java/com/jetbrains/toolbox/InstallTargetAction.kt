/*
 * Installs and launches the project entry that matches the stored context. It looks up the entry,
 * builds a summary, queues the install steps and calls installAndLaunch with the entry record's
 * descriptor. A null at any step shows a decoded message and returns early. Once a task exists,
 * cleanup is guaranteed by a finally block.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.functions.Function2
import org.tinylog.a.W7

internal class InstallTargetAction(
    private val serviceHub: ServiceHub,
    private val context: fR
) : Function2<ResultPayload, ExecutionContext, Unit> {
    override fun invoke(payload: ResultPayload, execution: ExecutionContext) {
        val messages = strings
        val entry = serviceHub.itemStates.localEntries.findProjectEntry(context)
        if (entry == null) {
            serviceHub.notifier.showMessage(messages[7])
            return
        }
        W7.i.b(messages[0] + entry.current.describe())
        // This is the same call ConnectTargetAction makes, but with false.
        val summary = entry.buildSummary(false, serviceHub.settingsProvider)
        if (summary == null) {
            serviceHub.notifier.showMessage(messages[4])
            return
        }
        val task = serviceHub.taskQueue.runInstallSteps(
            entry.current,
            execution
        )
        // The failure message combines decoded parts with the product state and the label, and it
        // goes to both the log and the user.
        if (task == null) {
            val message =
                messages[6] + summary.product.state + messages[1] + ConstantHolder.getLabel()
            W7.i.d(message)
            serviceHub.notifier.showMessage(message)
            return
        }
        // Reaching this line means the entry, the summary and the task are all present.
        W7.i.a(messages[3] + summary)
        // The finally block releases the settings provider and unregisters the task even if
        // installAndLaunch throws. The earlier returns never reach it.
        try {
            serviceHub.installAndLaunch(
                summary,
                task,
                entry.record.descriptor
            )
        } finally {
            serviceHub.settingsProvider.release()
            task.unregister()
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // There are eight slots. The second unpack starts at the index the first returns.
            val result = arrayOfNulls<String>(8)
            val filled = unpack("", '\u0013', 25, result, 0)
            unpack("", '\u0015', 93, result, filled)
            return result as Array<String>
        }

        // Splits a packed literal into parts (the first of the given length, each further one
        // preceded by its length) and decodes every part with the given key.
        private fun unpack(packed: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength.code
            var pos = -1
            while (true) {
                pos++
                out[count++] = decode(key, prepare(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only a one-character part gets this extra XOR before decode.
                chars[0] = (chars[0].code xor 0x67).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 68
                    2 -> 85
                    3 -> 65
                    4 -> 30
                    5 -> 115
                    else -> 103
                }
                // The mask cycles by index % 7 and is XORed with the key, and the decoded string
                // is interned.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
