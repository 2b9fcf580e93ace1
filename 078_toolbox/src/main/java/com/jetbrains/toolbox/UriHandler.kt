/*
 * Parses a URI string and dispatches it by scheme, host and path to a login handler, a launched
 * task or one of two settings updates, or else to the ItemManager's showMessage. Every compared
 * value and every log or notice text comes from the strings table that the companion builds once
 * when the class loads.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.a.W7

public class UriHandler(
    private val fallbackHandler: ItemManager,
    private val loginHandler: ProtocolHandler,
    private val actionDispatcher: SettingsStore2,
    private val settingsProvider: ToolboxAccountManager,
    private val notifier: Notifier
) {
    /**
     * With a null state, each matching branch runs in turn and the fallback still runs. With a
     * non-null state, a matching host never reaches the fallback, even if no path matched.
     */
    fun handleUri(url: String) {
        // When non-null, a matched branch ends the handling
        val flags = ProductDescriptor.getState()

        val ctx: URI

        try {
            ctx = URI(url)
        } catch (e: Throwable) {
            // A malformed string only logs the exception message, and no handler or notifier is
            // called.
            W7.i.c(strings[16] + e.message)
            return
        }

        // A relative URI gives a null scheme and lands here too. A scheme mismatch only logs and
        // never reaches the fallback.
        if (!(ctx.getScheme() == strings[20])) {
            val uri = ctx.getScheme()
            W7.i.b(strings[12] + uri)
        } else {
            if (ctx.getHost() == strings[7]) {
                if (ctx.getPath() == strings[17]) {
                    this.loginHandler.handle(url)
                    if (flags != null) {
                        return
                    }
                }

                if (ctx.getPath().a(strings[2])) {
                    // The task gets this handler and the raw string, not the parsed URI.
                    CoroutineLauncher.launch(HandleUriTask(this, url))
                    if (flags != null) {
                        return
                    }
                }

                run {
                    if (ctx.getPath().a(strings[8])) {
                        if (ctx.getPath() == strings[0]) {
                            this.actionDispatcher.update(PrimarySettingsUpdate.INSTANCE)
                            W7.i.b(strings[6])
                            this.notifier.show(strings[11])
                            if (flags != null) {
                                // This leaves only the run block; the flags check after it then
                                // ends the method and skips the second path check.
                                return@run
                            }
                        }

                        if (ctx.getPath() == strings[3]) {
                            this.actionDispatcher.update(SecondarySettingsUpdate.INSTANCE)
                            W7.i.b(strings[14])
                            this.notifier.show(strings[1])
                        }
                    }
                }

                if (flags != null) {
                    return
                }
            }

            this.fallbackHandler.showMessage(url)
        }
    }

    public companion object {
        private val strings: Array<String>

        // Decodes the string table from two blocks of length-prefixed chunks
        init {
            val table = arrayOfNulls<String>(21)
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 16
            var index = -1
            var key = 50
            var secondPart = false

            while (true) {
                // Skips the length character so the substring starts at the chunk. After chunk is
                // added, index rests on the next length character.
                index++
                table[count++] = decode(key, toKeyChars(data.substring(index, index + chunk)))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                    continue
                }

                if (secondPart) {
                    break
                }

                // Resets for the second block with its own first chunk length and key; secondPart
                // makes the end of this block stop the loop.
                data = ""
                length = "".length
                chunk = 9
                index = -1
                key = 64
                secondPart = true
            }

            strings = table as Array<String>
        }

        private fun toKeyChars(text: String): CharArray {
            val chars: CharArray = text.toCharArray()
            // Only a one-character chunk gets this extra xor before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6e).toChar()
            }

            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position and is combined with the
                // block's key.
                val mask = when (i % 7) {
                    0 -> 92
                    1 -> 74
                    2 -> 26
                    3 -> 14
                    4 -> 97
                    5 -> 24
                    else -> 110
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }

            return String(chars).intern()
        }

        @JvmStatic
        fun settingsProviderOf(handler: UriHandler): ToolboxAccountManager {
            return handler.settingsProvider
        }

        @JvmStatic
        fun notifierOf(handler: UriHandler): Notifier {
            return handler.notifier
        }
    }
}
