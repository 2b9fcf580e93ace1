/*
 * Shows one disk-usage item inside a caller's row. While idle it shows a link button, and while
 * busy it shows an inline loader with secondary text. The busy flag is remembered state handed to
 * the button's action, so setting it switches the branch on the next recomposition. Labels come
 * from a companion table, filled once from two chunked passes.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.ApplicationDiskUsage

import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.SecondaryText

import jewel.LoaderInline
import org.jetbrains.crystal.geometry.unit

import org.xnap.commons.i18n.I18n

class ToolsSectionDiskLambda(
	private val i18n: I18n,
	private val diskSize: ApplicationDiskUsage
) {

	/**
	 * scope.run makes the caller's RowScope the receiver, so the loader and the text are laid out
	 * in that row.
	 */
	@Composable
	operator fun invoke(scope: RowScope) = scope.run {
		// Remembered per call site, so the flag survives recomposition but is not shared with
		// other rows.
		val removing = remember { mutableStateOf(false) }

		if (removing.value) {
			LoaderInline(
				size = 2.unit,
				modifier = Modifier.padding(end = 1.unit)
			)
			SecondaryText(i18n.tr(strings[5]))
		} else {
			// The action gets the same state object, so a change it makes is what brings up the
			// loader branch.
			LinkButton(
				name = i18n.tr(strings[0]),
				action = ToolsSectionDiskAction(diskSize, removing)
			)
		}
	}

	private companion object {
		// Encrypted string table, decoded once when the class is loaded
		val strings: Array<String?> = decodeStringTable()

		private val MASK = intArrayOf(122, 103, 23, 83, 62, 105, 72)

		/**
		 * Reads length-prefixed chunks in two passes, each with its own starting length and key,
		 * and fills the six slots in order across both passes.
		 */
		private fun decodeStringTable(): Array<String?> {
			val table = arrayOfNulls<String>(6)
			var count = 0
			var encoded = ""
			var length = encoded.length
			var chunkLength = '\u0014'.code
			// Starting at -1 lets the increment skip the length char before each chunk; after a
			// chunk, the char at the new offset gives the next chunk's length.
			var offset = -1
			var key = 89
			var secondPart = false
			while (true) {
				offset++
				table[count++] = decode(key, prepare(encoded.substring(offset, offset + chunkLength)))
				offset += chunkLength
				if (offset < length) {
					chunkLength = encoded[offset].code
					continue
				}
				if (secondPart) {
					break
				}
				encoded = ""
				length = encoded.length
				chunkLength = '\u001f'.code
				offset = -1
				key = 82
				secondPart = true
			}
			return table
		}

		private fun prepare(text: String): CharArray {
			val chars = text.toCharArray()
			// Only one-char chunks get this extra XOR.
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 0x48).toChar()
			}
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				// The mask repeats every 7 chars, so index 9 uses MASK[2].
				chars[index] = (chars[index].code xor (key xor MASK[index % 7])).toChar()
			}
			// intern returns the pooled instance, so equal labels share one String.
			return String(chars).intern()
		}
	}
}
