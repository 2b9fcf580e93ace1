/*
 * Handles one incoming URL request. It parses the URL and reads its query parameters. From those
 * it picks a label, an extra value, a scheme and an optional project. It then resolves a Checks
 * value through ServiceHub. If parsing fails, the task stops after logging and a refreshTimer
 * message. If resolution fails, it also reports false through operationLock. On success, the
 * launch itself is handed to a ConnectTask queued on EventBus, which reads serviceHub and url back
 * from this object.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.a.W7

class OpenUrlTask(
    internal val serviceHub: ServiceHub,
    internal val url: String
) : () -> Unit {

    override fun invoke() {
        handleUri()
    }

    fun handleUri() {
        W7.i.b(strings[8] + this.url)
        // The URL is trimmed before parsing. A parse failure returns without an operationLock
        // report, because no label or scheme exists yet.
        val uri: URI = try {
            URI(this.url.trim())
        } catch (exc: Throwable) {
            W7.i.b(exc, "${strings[2]}${this.url}${strings[14]}")
            serviceHub.refreshTimer.b(
                strings[11] + this.url
            )
            return
        }
        val map: Map<String, String> = parseQuery(uri)
        val query: String? = map[strings[3]]
        // A missing parameter becomes an empty string for detectScheme. The project lookup through
        // notifier runs only when the parameter is present.
        val str1: String = query ?: ""

        val str2: String = detectScheme(str1)
        val offer: ProjectInfo? = if (query != null) {
            serviceHub.notifier.a(ProductVersion(query))
        } else {
            null
        }
        val license: String? = map[strings[12]]
        // With a license parameter, the label is table entry 4 and extra is null. Without one, the
        // label is entry 7, and extra is entry 13 if a project was found, else entry 5.
        val (label, extra) = if (license != null) {
            strings[4] to null
        } else {
            strings[7] to (if (offer != null) strings[13] else strings[5])
        }
        val pair: Pair<String, Checks> = try {
            val target = ServiceHub.showMessage(this.url)
            val checks = serviceHub.item(this.url, target, license)
            checks.handle.id to checks
        } catch (exc: Throwable) {
            W7.i.c(exc, strings[6] + this.url + ' ' + exc.message)
            serviceHub.operationLock.b(strings[0], label, str2, extra, false)
            serviceHub.refreshTimer.b(
                strings[1] + this.url + strings[9] + exc.message
            )
            return
        }
        val (id, checks) = pair
        // The launch runs asynchronously. The raw query value travels as ConnectTask's request,
        // and the project lookup result as its project.
        EventBus.launch(
            ConnectTask(
                this,
                checks,
                offer,
                id,
                label,
                str2,
                extra,
                query
            )
        )
    }

    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the string table, stored as two length-prefixed segments with different keys.
        private fun buildStrings(): Array<String> {
            val ss = arrayOfNulls<String>(15)
            var i = 0
            var s = ""
            var length = s.length
            var c = 7
            var i1 = -1
            var key = 88
            var secondPart = false
            while (true) {
                i1++
                ss[i++] = decode(key, s.substring(i1, i1 + c))
                i1 += c
                if (i1 < length) {
                    c = s[i1].code
                    continue
                }
                if (secondPart) {
                    break
                }
                s = ""
                length = s.length
                c = 4
                i1 = -1
                key = 59
                secondPart = true
            }
            return ss.requireNoNulls()
        }

        /**
         * Each character is XORed with key xor a mask chosen by its index mod 7. Single-character
         * inputs get an extra XOR with 0x7e first. The result is interned.
         */
        private fun decode(key: Int, s: String): String {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x7e).toChar()
            }
            for (n in cs.indices) {
                val mask = when (n % 7) {
                    0 -> 91
                    1 -> 79
                    2 -> 10
                    3 -> 40
                    4 -> 96
                    5 -> 48
                    else -> 126
                }
                cs[n] = (cs[n].code xor (key xor mask)).toChar()
            }
            return String(cs).intern()
        }
    }
}
