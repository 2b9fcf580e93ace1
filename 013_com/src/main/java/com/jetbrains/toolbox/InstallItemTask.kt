/*
 * Launches an installed tool for a URI link and reports the result through the manager's reporter,
 * keyed by path and name. The launcher is looked up for the tool, an optional request adds a file
 * launch, and the handler's URL is passed as an argument. Failures are logged, shown to the user
 * and reported as unsuccessful.
 */
package com.jetbrains.toolbox

import org.tinylog.Za.ZVk

internal class InstallItemTask(
    private val handler: UriLinkHandler,
    private val item: InstalledTool,
    private val request: ProjectState?,
    private val path: String,
    private val name: String,
    private val alias: String?
) : () -> Unit {

    override fun invoke() = execute()

    private fun execute() {
        val debug = InstalledTool.isDebug
        try {
            val launcher = UpdateManager.launchers(manager = handler.manager).launcherFor(item = item)
            // With a request, the file launch from its version runs first and is reported as a
            // success with both flags set.
            if (request != null) {
                launcher.launchFile(file = request.version)
                UpdateManager.reporter(manager = handler.manager).sendWithTwoFlags(path,
                                                                                   name,
                                                                                   true,
                                                                                   true)
            }
            // The URL launch runs when there is no request or the debug flag is off, so with a
            // request and the flag on only the file launch happens; its second report flag records
            // whether an alias was given.
            if (request == null || !debug) {
                launcher.launchWithArgument(arg = handler.url)
                UpdateManager.reporter(manager = handler.manager).sendWithTwoFlags(path,
                                                                                   name,
                                                                                   true,
                                                                                   alias != null)
            }
            ZVk.Zd.Zd(strings[1] + handler.url)
        } catch (t: Throwable) {
            ZVk.Zd.Zb(strings[0] + handler.url + strings[4] + t.message)
            UpdateManager.notifier(manager = handler.manager).showError(strings[3] + item.info.updateChannel + strings[2] + t.message)
            UpdateManager.reporter(manager = handler.manager).sendWithTwoFlags(path,
                                                                               name,
                                                                               false,
                                                                               request != null || alias != null)
        }
    }

    companion object {
        /**
         * Built once by unpack when the companion initialises; execute reads indexes 0 to 4.
         */
        private val strings: Array<String> = unpack()

        // Splits the two encoded blocks into length-prefixed chunks and decodes each chunk
        private fun unpack(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var key = 79
            var chunk = '\u001c'.code
            var pos = -1
            var lastBlock = false
            // Each pass decodes one chunk and reads the next chunk's length from the char after
            // it; when the first block runs out, the loop switches to the second block's key and
            // start length, and stops after that block ends too.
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
                key = 3
                chunk = '\r'.code
                pos = -1
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-character chunks get this extra XOR before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x65).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 chars, so index 9 uses the same mask as index 2; each
                // char is XORed with key xor that mask.
                val mask = when (index % 7) {
                    0 -> 114
                    1 -> 106
                    2 -> 42
                    3 -> 113
                    4 -> 49
                    5 -> 37
                    else -> 101
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
