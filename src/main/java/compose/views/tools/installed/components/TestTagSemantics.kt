package compose.views.tools.installed.components

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTag

/**
 * Sets the semantic test tag for the tool entry row.
 * Used by test automation to identify tool entries in the UI.
 */
internal object TestTagSemantics : Function1<SemanticsPropertyReceiver, Unit> {
    private val semanticsStrings: Array<String>

    init {
        val strings = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val packedLength = packed.length
        var chunkLength = '\u000f'.code
        var index = -1
        while (true) {
            index++
            strings[count++] = decode(111, mask(packed.substring(index, index + chunkLength)))
            index += chunkLength
            if (index >= packedLength) {
                break
            }
            chunkLength = packed[index].code
        }
        @Suppress("UNCHECKED_CAST")
        semanticsStrings = strings as Array<String>
    }

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.testTag = semanticsStrings[1]
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x7e).toChar()
        }
        return chars
    }

    // XORs each char with the key and a salt that repeats every 7 positions
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 48
                1 -> 84
                2 -> 82
                3 -> 73
                4 -> 12
                5 -> 83
                else -> 126
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
