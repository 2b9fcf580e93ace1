/*
 * Handles a link URL. It parses the URL as a URI and reads two query parameters. It resolves an
 * optional link target and the tool entry the URL names. It then launches UriLinkHandlerTask with
 * the results. A URL that fails to parse, or a tool that fails to resolve, ends the handling early
 * with a log entry and a warning. The resolve failure also sends a notification.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.Za.ZVk

class UriLinkHandler internal constructor(private val owner: UpdateManager, private val url: String) :
    Function0<Unit> {

    public override fun invoke() {
        execute()
    }

    public fun execute() {
        ZVk.Zd.Zd(strings[1] + url)
        // Surrounding whitespace is trimmed before parsing; a parse failure logs and returns
        // without notifying.
        val uri = try {
            URI(url.trim())
        } catch (e: Throwable) {
            ZVk.Zd.Zb(e, strings[10] + url + strings[2])
            owner.logger.logWarning(strings[3] + url)
            return
        }
        val query = FileUtils.parseQuery(uri)
        val targetParam = query[strings[8]] as String?
        val normalized = FileUtils.normalize(targetParam ?: "")
        // The link resolver is consulted only when the target parameter is present.
        val target = if (targetParam != null) {
            owner.linkResolver.resolve(LinkTarget(targetParam))
        } else {
            null
        }
        val refParam = query[strings[0]] as String?
        val resolved = try {
            // The tool id and the entry are built in one try, so a failure in either leads to the
            // same handling.
            val toolId = UpdateManager.extractToolId(url)
            toolId to owner.resolveEntry(url, toolId, refParam)
        } catch (e: Throwable) {
            ZVk.Zd.Za(e, strings[4] + url + ' ' + e.message)
            // The last flag is true when a target was resolved or a ref parameter was given.
            owner.notifier.sendWithTwoFlags(strings[5], normalized, false, target != null || refParam != null)
            owner.logger.logWarning(strings[7] + url + strings[9] + e.message)
            return
        }
        val toolId = resolved.first
        val tool = resolved.second
        // Work continues asynchronously; execute returns once the task is launched.
        CoroutineLauncher.launch(UriLinkHandlerTask(this, tool, target, toolId, normalized, refParam))
    }

    private companion object {
        private val strings: Array<String>

        // Decodes the string table, stored as two encoded blocks
        init {
            val decoded = Array(11) { "" }
            var index = 0
            var data = ""
            var length = data.length
            var chunk = '\u0007'.code
            var key = 49
            var position = -1
            var secondPart = false
            while (true) {
                position++
                decoded[index++] = decrypt(key, mask(data.substring(position, position + chunk)))
                position += chunk
                if (position < length) {
                    chunk = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = data.length
                chunk = '\u0002'.code
                key = 126
                position = -1
            }
            strings = decoded
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 75
                    1 -> 99
                    2 -> 124
                    3 -> 1
                    4 -> 34
                    5 -> 120
                    else -> 47
                }
                // Character i is XORed with key xor the salt for i % 7.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
