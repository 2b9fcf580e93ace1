/*
 * Launches a tool's launcher with no arguments and logs the tool on success. Any Throwable from
 * the launch is caught, logged together with its cause, shown to the user through the manager's
 * notifier, and not rethrown. Message text comes from a five-entry string table the companion
 * builds once.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

internal class RemoveItemTask2(private val manager: UpdateManager, private val item: InstalledTool) : () -> Unit {

    override fun invoke() = execute()

    private fun execute() {
        // The launcher lookup sits outside the try, so a failure there reaches the caller instead
        // of the notifier.
        val launcher = UpdateManager.launchers(manager = manager).launcherFor(item = item)
        try {
            launcher.launchWithNoArguments()
            ZVk.Zd.Zd(strings[4] + item)
        } catch (t: Throwable) {
            ZVk.Zd.Za(t, strings[1] + item + strings[3] + t.message)
            UpdateManager.notifier(manager = manager).showError(strings[0] + item.info.updateChannel + strings[2] + t.message)
        }
    }

    companion object {
        private val strings: Array<String> = unpack()

        // Splits the two encoded blocks into length-prefixed chunks and decodes each chunk
        private fun unpack(): Array<String> {
            // Decoded chunks fill the array in order, first block before second, and count always
            // points at the next free slot.
            val result = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var key = 25
            var chunk = '\r'.code
            var pos = -1
            var lastBlock = false
            while (true) {
                pos++
                result[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < data.length) {
                    chunk = data[pos].code
                    continue
                }
                if (lastBlock) break
                data = ""
                key = 113
                chunk = '\b'.code
                pos = -1
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // One-character chunks get an extra XOR with a fixed value before the shared per-index
            // decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 125
                    1 -> 43
                    2 -> 117
                    3 -> 87
                    4 -> 62
                    5 -> 115
                    else -> 46
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
