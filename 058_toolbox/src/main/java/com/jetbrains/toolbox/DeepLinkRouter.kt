/*
 * Routes a deep-link string by parsing it as a URI, logging and returning if parsing fails or the
 * scheme differs, and otherwise dispatching on host and path. Links for the router's own host go
 * to the action handler, to a launched OpenPathAction, or to one of two state mutations. Links for
 * any other host go to the fallback handler's sendMessage. Every matching and logging string comes
 * from the companion's table, which is built once when the class is initialised.
 */
package com.jetbrains.toolbox

import java.net.URI

import org.tinylog.a.W7

class DeepLinkRouter(private val fallbackHandler: UpdateScheduler, private val actionHandler: UriHandler, private val eventBus: StateManager, private val dispatcher: AuthManager, private val navigator: Logger) {

    fun handleUri(link: String) {
        // URI(link) throws on malformed syntax, and catching any Throwable means a bad link only
        // logs its message and returns.
        val uri = try {
            URI(link)
        } catch (ex:Throwable) {
            W7.i.c("$HANDLE_URI_EXCEPTION${ex.message}")
            return
        }
        // A link with no scheme gives null here, which never equals SCHEME, so it is rejected too.
        if (uri.scheme != SCHEME)  {
            W7.i.b("${INVALID_DEEP_LINK_URI_SCHEME}${uri.scheme}")
            return
        }
        // A link without a host gives null here, so it skips this branch and reaches the fallback
        // handler.
        if (uri.host == HOST) {
            if (uri.path == ACTION_PATH) {
                actionHandler.handleUri(link)
                return
            }
            if (uri.path.startsWith(PATH_ACTION_PREFIX)) {
                // OpenPathAction receives this router and the raw link string, not the parsed URI.
                CoroutineLauncher.instance.launch(OpenPathAction(this, link))
                return
            }
            // Paths under this prefix that match neither exact path fall through and are dropped.
            if (uri.path.startsWith(STATE_PATH_PREFIX)) {
                if (uri.path == RESET_STATE_PATH) {
                    // The state is mutated first; only then is the change logged and reported
                    // through the navigator.
                    eventBus.mutateState(ResetStateAction)
                    W7.i.b(RESET_STATE_LOG)
                    navigator.logInfo(RESET_STATE_NOTICE)
                    return
                }
                if (uri.path == CLEAR_STATE_PATH) {
                    eventBus.mutateState(ClearStateAction)
                    W7.i.b(CLEAR_STATE_LOG)
                    navigator.logInfo(CLEAR_STATE_NOTICE)
                    return
                }
            }
            // Links for this host are never passed on to the fallback handler.
            return
        }
        fallbackHandler.sendMessage(link)
    }

    companion object {
        // Literal strings are kept encoded and decoded once when the class is initialised.
        private val STRINGS: List<String> = decodeStrings()

        private val HANDLE_URI_EXCEPTION = STRINGS[7]
        private val INVALID_DEEP_LINK_URI_SCHEME = STRINGS[4]
        private val SCHEME = STRINGS[12]
        private val HOST = STRINGS[16]
        private val ACTION_PATH = STRINGS[13]
        private val PATH_ACTION_PREFIX = STRINGS[9]
        private val STATE_PATH_PREFIX = STRINGS[1]
        private val RESET_STATE_PATH = STRINGS[8]
        private val RESET_STATE_LOG = STRINGS[18]
        private val RESET_STATE_NOTICE = STRINGS[10]
        private val CLEAR_STATE_PATH = STRINGS[20]
        private val CLEAR_STATE_LOG = STRINGS[14]
        private val CLEAR_STATE_NOTICE = STRINGS[3]

        private fun decodeStrings(): List<String> {
            // A capacity of 21 covers the highest index read above, 20.
            val strings = ArrayList<String>(21)
            decodeSegment(strings, "", 13, 63)
            decodeSegment(strings, "", 8, 19)
            return strings
        }

        // Each entry is preceded by a char holding its length; the first length is given separately.
        private fun decodeSegment(out: MutableList<String>, data: String, firstLength: Int, key: Int) {
            var index = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, toChars(data.substring(index, index + length))))
                index += length
                // The loop stops once the index reaches the end, so the last entry has no length
                // char after it.
                if (index >= data.length) {
                    return
                }
                // The next length is the char's numeric code, so a single entry can be at most
                // 65535 chars long.
                length = data[index].toInt()
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-char entry gets this extra xor before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x78).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                // The mask repeats every 7 positions, and each char is xored with key xor mask, so
                // running decode twice with the same key gives back its input.
                val mask = when (position % 7) {
                    0 -> 1
                    1 -> 48
                    2 -> 124
                    3 -> 107
                    4 -> 47
                    5 -> 81
                    else -> 120
                }
                chars[position] = (chars[position].toInt() xor (key xor mask)).toChar()
            }
            // intern() makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
