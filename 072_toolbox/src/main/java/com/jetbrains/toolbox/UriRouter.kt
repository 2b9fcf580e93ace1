/*
 * Routes an incoming link string. It parses the link as a URI and drops it with a log line if
 * parsing fails or the scheme differs from a table entry. Links for one expected host go by path
 * to the deep-link handler, an async task, or a settings change with a notification. Links for any
 * other host go to the presenter's showMessage. The string table is built once from two masked
 * blobs when the companion loads.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.a.W9

class UriRouter
constructor(
        private val appState: FeedPresenter,
        private val navigator: DeepLinkHandler,
        private val actions: SettingsManager,
        private val installer: TokenManager,
        private val notifier: Environment
) {

    fun handleUri(link: String) {
        val uri = try {
            URI(link)
        } catch (e: Throwable) {
            W9.i.c("${strings[1]}${e.message}")
            return
        }

        if (uri.scheme != strings[18]) {
            W9.i.b("${strings[7]}${uri.scheme}")
            return
        }

        if (uri.host == strings[0]) {
            if (uri.path == strings[4]) {
                return navigator.handleUri(link)
            }

            if (uri.path.startsWith(strings[13])) {
                // Paths under this prefix run as a task on AsyncExecutor, so handleUri can return
                // before the task finishes.
                return AsyncExecutor.execute(OpenLinkTask2(this, link))
            }

            if (uri.path.startsWith(strings[5])) {
                // Under this prefix only two exact paths act. Any other path under it is ignored
                // without a log line.
                if (uri.path == strings[12]) {
                    actions.modifyState(DismissAction)
                    W9.i.b(strings[2])
                    notifier.showNotification(strings[19])
                } else if (uri.path == strings[14]) {
                    actions.modifyState(RetryAction)
                    W9.i.b(strings[16])
                    notifier.showNotification(strings[6])
                }
            }
            // links for this host are never passed on to the presenter
            return
        }
        appState.showMessage(link)
    }

    companion object {
        @JvmStatic private val strings: Array<String> = buildStrings()

        // the table is stored as two blobs of length-prefixed entries, each masked with its own key
        @Suppress("UNCHECKED_CAST")
        private fun buildStrings(): Array<String> {
            val implValue = arrayOfNulls<String>(21)
            // The first blob fills slots from index 0. The index it returns is where the second
            // blob starts writing into the same 21-slot array.
            val i = decodeBlob("", '\u0007', 90, implValue, 0)
            decodeBlob("", '\u0015', 15, implValue, i)
            return implValue as Array<String>
        }

        /**
         * Each entry is preceded by one char holding its length, except the first, whose length is
         * passed in. The method decodes each entry into target from start onward and returns the
         * index after the last slot written.
         */
        private fun decodeBlob(s: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var i = start
            var l = firstLength.toInt()
            var m = 0
            while (true) {
                target[i++] = deobfuscateString(key, flipSingle(s.substring(m, m + l).toCharArray()))
                m += l
                if (m >= s.length) {
                    return i
                }
                l = s[m].toInt()
                m++
            }
        }

        // an entry of a single char carries an extra mask on that char
        private fun flipSingle(text: CharArray): CharArray {
            if (text.size < 2) {
                text[0] = (text[0].toInt() xor 0xd).toChar()
            }
            return text
        }

        /**
         * Each char is XORed with key xor a constant chosen by its index mod 7. For example, at
         * index 8, 8 % 7 = 1, so the mask is key xor 122. The result is interned.
         */
        private fun deobfuscateString(key: Int, text: CharArray): String {
            var n = text.size
            var i = 0
            while (i < n) {
                val i1 = text[i].toInt()
                val j1 = i % 7
                val t1 = key
                val j = when (j1) {
                    0 -> 34
                    1 -> 122
                    2 -> 44
                    3 -> 52
                    4 -> 89
                    5 -> 49
                    else -> { 13 }
                }
                text[i] = (i1 xor (t1 xor j)).toChar()
                i++
            }
            return String(text).intern()
        }
    }
}
