/*
 * Renders a link button that starts a self-update, labelled with a translated message that
 * includes the available version. The button's click and a keyboard shortcut both run the same
 * MainUpdateOnClick, which launches the update in the background. The message keys come from a
 * companion table that is built once by splitting packed text into length-prefixed chunks and
 * XOR-masking each character.
 */
package views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.i18n.tra

import org.jetbrains.crystal.LinkButton
import compose.jewel.shortcut
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox as updateToolbox

import org.xnap.commons.i18n.I18n

internal class MainUpdateLambda(private val i18n: I18n, private val selfUpdates: UpdateInfo, private val updateManager: UpdateManager) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The button and the shortcut share one handler, so both behave the same way; each
        // recomposition creates a new instance.
        val onUpdateClick = MainUpdateOnClick(updateManager = updateManager)
        LinkButton(
                i18n.tra(
                        messageKeys[4],
                        messageKeys[7] to messageKeys[1],
                        messageKeys[2] to selfUpdates.version,
                ),
                onUpdateClick,
                Modifier.shortcut(
                        updateToolbox,
                        i18n.tra(messageKeys[0], messageKeys[5] to messageKeys[6]),
                        onUpdateClick
                )
        )
    }

    companion object {
        // Two packed tables, each with its own first chunk length and key;
        // every chunk after the first is preceded by its length
        @Suppress("UNCHECKED_CAST")
        private val messageKeys: Array<String> = run {
            val keys = arrayOfNulls<String>(8)
            var count = 0
            var packed = ""
            var chunkLength = '\u0012'.code
            var key = 118
            var onSecondTable = false
            var offset = 0
            while (true) {
                // count is never reset between tables, so keys from the second table follow those
                // from the first, and together they must fit the 8 slots.
                keys[count++] = xorDecode(key, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packed.length) {
                    chunkLength = packed[offset].code
                    offset++
                } else if (!onSecondTable) {
                    onSecondTable = true
                    packed = ""
                    chunkLength = '\u000b'.code
                    key = 105
                    offset = 0
                } else {
                    break
                }
            }
            keys as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // A one-character chunk gets an extra XOR with 0x68 here, in addition to the position
            // mask applied in xorDecode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x68).toChar()
            }
            return chars
        }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions, so index 8 gets the same mask as index 1,
                // which is 95.
                val mask = when (index % 7) {
                    0 -> 20
                    1 -> 95
                    2 -> 32
                    3 -> 1
                    4 -> 60
                    5 -> 99
                    else -> 104
                }
                // Each character is XORed with key XOR mask. Because XOR reverses itself, applying
                // the same step again gives back the input.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern returns the pooled instance, so keys with equal text share a single String.
            return String(chars).intern()
        }
    }
}
