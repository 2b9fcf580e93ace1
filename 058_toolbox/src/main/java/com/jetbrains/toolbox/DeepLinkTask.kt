/*
 * Handles an incoming link string as a no-argument task. It parses the link as a URI, reads its
 * query parameters, looks up a matching account and resolves the app through AppManager. A failed
 * step logs, shows an error through the notifier and stops early, and a resolution failure also
 * records a failed event. On success, launching passes to a ConnectionFinisher started through
 * CoroutineLauncher, which reads url and appManager back from this task.
 */
package com.jetbrains.toolbox

import java.net.URI
import kotlin.jvm.functions.Function0
import org.tinylog.a.W7

/**
 * Opens the application described by an incoming link.
 */
internal class DeepLinkTask(val appManager: AppManager, val url: String) : Function0<Unit> {

    companion object {
        private val strings: Array<String> = Array(15) { "" }.also { table ->
            val next = unpack("", '\u0007', 94, table, 0)
            unpack("", ')', 20, table, next)
        }

        // Splits a length-prefixed blob into its pieces and decrypts each one
        private fun unpack(blob: String, firstLength: Char, seed: Int, table: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength.code
            var pos = 0
            while (true) {
                table[count++] = decrypt(seed, flip(blob.substring(pos, pos + length)))
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
                pos++
            }
        }

        private fun flip(piece: String): CharArray {
            val chars = piece.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 101
                    1 -> 53
                    2 -> 35
                    3 -> 70
                    4 -> 8
                    5 -> 54
                    else -> 73
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun handleUri() {
        W7.b("${strings[10]}$url")

        // The link is trimmed before parsing, and any Throwable from the URI constructor ends
        // handling here with no event recorded.
        val decodedUri = try {
            URI(url.trim())
        } catch (e: Throwable) {
            W7.b(e, strings[2] + url + strings[4])
            appManager.notifier.showError("${strings[11]}$url")
            return
        }
        val params = decodedUri.parseQueryParams()
        // A missing parameter becomes an empty string, so detectScheme always gets a value. The
        // account lookup below runs only when the parameter is present.
        val paramValue = params[strings[3]] ?: ""
        val scheme = paramValue.detectScheme()
        val account = params[strings[3]]?.let { appManager.appSettings.findAccount(VcsRoot(it)) }
        val launchParam = params[strings[12]]
        // A launch parameter selects the first category and leaves srcData null. Without one,
        // srcData records whether an account matched.
        val (category, srcData) = when {
            launchParam != null ->
                strings[9] to null
            else ->
                strings[8] to if (account != null) strings[6] else strings[14]
        }

        var connName: String

        // The hash of the full link becomes the id passed to resolveApp. On failure the event is
        // keyed by a fixed table entry, because no app id exists yet.
        val connection = try {
            val id = AppManager.computeHash(url)
            val connection = appManager.resolveApp(url, id, launchParam)
            connName = connection.raw.id
            connection
        } catch (e: Throwable) {
            W7.c(e, "${strings[13]}$url ${e.message}")
            appManager.eventLog.recordEvent(
                strings[0],
                category,
                scheme,
                srcData,
                false
            )
            appManager.notifier.showError("${strings[7]}$url${strings[1]}${e.message}")
            return
        }

        // connName is read only here, after the try above has assigned it.
        CoroutineLauncher.launch(
            ConnectionFinisher(
                this,
                connection,
                account,
                connName,
                category,
                scheme,
                srcData,
                params[strings[3]]
            )
        )
    }

    override fun invoke() {
        handleUri()
    }
}
