/*
 * Renders the proxy credential inputs inside a row: a column holding a username input bound to the
 * shared settings and a masked password input bound to a separately held mutable state. Each input
 * forwards edits to a change handler built around the settings manager. The placeholder texts come
 * from a table of eight strings. The companion object builds that table once, when the class is
 * initialized, by splitting two encoded character sequences into length-prefixed chunks and
 * XOR-decoding each chunk.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation

import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.SelfSettings

import org.jetbrains.crystal.Input

import org.xnap.commons.i18n.I18n

/**
 * Implements a composable RowScope extension function type, so an instance can be passed directly
 * wherever row content is expected, as ProxySectionContent does.
 */
internal class ProxyAuthFields(
    private val i18n: I18n,
    private val settings: State<SelfSettings>,
    private val settingsManager: SettingsManager,
    private val savedPassword: MutableState<String>
): @Composable RowScope.() -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        // The username comes from the current settings value. The password input shows
        // savedPassword rather than a settings field, and its change handler also receives that
        // same state.
        Column(verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                val selfSettings = settings.value
                Input(
                    text = selfSettings.proxy.auth.username,
                    onTextChange = ProxyUsernameChange(settingsManager),
                    placeholderText = i18n.tr(strings[1])
                )
                Input(
                    text = savedPassword.value,
                    onTextChange = ProxyPasswordChange(settingsManager, savedPassword),
                    visualTransformation = PasswordVisualTransformation(),
                    placeholderText = i18n.tr(strings[7])
                )
            })
    }

    companion object {
        /**
         * Filled once when the companion is initialized. invoke reads indexes 1 and 7, so the
         * table needs all eight slots that decodeStrings allocates.
         */
        private val strings: Array<String> = decodeStrings()

        // Reads length-prefixed chunks from two encoded parts, each part with its own key.
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(8)
            var count = 0
            var chars = ""
            var cIdx = -1
            // The code of this initial delimiter is the length of the first chunk; later lengths
            // are read from the data itself.
            var delim: Char = '\u000b'
            var length = chars.length
            // Every character of the first part's chunks is XORed with this key; the second part
            // switches to another key.
            var key = 124
            var secondPart = false
            while (true) {
                // cIdx starts at -1, so the first chunk begins at 0. After a chunk of length n,
                // the index lands on the next character, whose code is the following chunk's
                // length, and the next increment steps past it.
                cIdx++
                val current = chars.substring(cIdx, cIdx + delim.code)
                strings[count++] = decode(key, current.toDecodeChars())
                cIdx += delim.code
                // While the current part has characters left, the next length is read and the loop
                // continues. Otherwise the second part is loaded once with its own first length,
                // index and key, and the loop stops when that part runs out.
                if (cIdx < length) {
                    delim = chars[cIdx]
                    continue
                }
                if (secondPart) break
                chars = ""
                length = chars.length
                delim = '\u001b'
                cIdx = -1
                key = 85
                secondPart = true
            }
            // The cast yields no null entries only if each of the eight slots was filled by a
            // decoded chunk.
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun String.toDecodeChars(): CharArray {
            val chars = toCharArray()
            // Single-character chunks get one extra XOR with 0x3e before the shared decoding;
            // longer chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(0x3e).toChar()
            }
            return chars
        }

        private fun decode(initialIdx: Int, chars: CharArray): String {
            val idx = initialIdx
            repeat(chars.size) {
                // Each character is XORed with the key combined with a mask chosen by its position
                // modulo 7, so positions 0 and 7 share a mask.
                chars[it] = chars[it].code.xor(idx xor run {
                    when (it % 7) {
                        0 -> 0x46
                        1 -> 0x1
                        2 -> 0x46
                        3 -> 0x7d
                        4 -> 0x6
                        5 -> 0x12
                        else -> 0x3e
                    }
                }).toChar()
            }
            // Interning returns the canonical String instance for these contents.
            return String(chars).intern()
        }
    }
}
