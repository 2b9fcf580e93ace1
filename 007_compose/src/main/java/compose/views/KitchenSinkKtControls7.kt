/*
 * Builds a row slot with a text input whose typed text lives in remembered state and is echoed
 * underneath as secondary text, using labels and prefixes taken by index from a string table. The
 * table is filled when the file's top-level values are initialized, by reading length-prefixed
 * chunks from two data blocks. Each chunk is turned into a char array and XOR-decoded with its
 * block's key and a seven-step position cycle.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit

/** Row content: a text input followed by a line that echoes what has been typed. */
internal val controlsInputRow: @Composable RowScope.() -> Unit = {
    var inputState by remember { mutableStateOf("") }
    Column(
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier
    ) {
        // The input's value comes from inputState, and each edit writes back through
        // onValueChange, so the echo line below updates on recomposition.
        Input(
            inputState,
            onValueChange = { inputState = it },
            label = strings[1],
            placeholder = strings[0]
        )
        Spacer(Modifier.Companion.height(0.75.unit))
        // Shows a fixed prefix followed by the typed text, or by strings[9] while nothing has been
        // typed.
        SecondaryText(
            strings[11] + inputState.ifEmpty {
                strings[9]
            }
        )
    }
}

/**
 * Encoded string table. Each chunk is prefixed by its length; the first block
 * is decoded with key 48, the second with key 82.
 */
private val strings: Array<String> = run {
    // Has twelve slots, filled in order across both blocks; count is the next free slot.
    val decoded: Array<String?> = arrayOfNulls(12)
    var count = 0
    var data = ""
    var dataLength = data.length
    // Only the first chunk's length comes from this constant; each later length is read from the
    // character that follows the previous chunk.
    var chunkLength = ')'.code
    var index = -1
    var key = 48
    var secondBlock = false
    while (true) {
        // Steps past the length character, or from -1 to 0 at the start of a block.
        index++
        val chunk = data.substring(index, index + chunkLength)
        decoded[count++] = decryptString(key, toKeyChars(chunk))
        index += chunkLength
        // When data remains, the next character gives the next chunk length; otherwise the loop
        // switches once to the second block with key 82, then stops.
        if (index < dataLength) {
            chunkLength = data[index].code
        } else if (!secondBlock) {
            data = ""
            dataLength = data.length
            chunkLength = '!'.code
            index = -1
            key = 82
            secondBlock = true
        } else {
            break
        }
    }
    @Suppress("UNCHECKED_CAST")
    (decoded as Array<String>)
}

private fun decryptString(key:Int, keyChars:CharArray):String{
    for(i in keyChars.indices) {
        // The position constants repeat every seven characters, so i=8 uses 25, and with key 48
        // that character is XORed with 48 xor 25 = 41.
        val kc = when ((i % 7)) {
            0 -> 106
            1 -> 25
            2 -> 22
            3 -> 75
            4 -> 65
            5 -> 47
            else -> 109
        }
        keyChars[i] = (keyChars[i].code.xor(key.xor(kc))).toChar()
    }
    // Returns the interned instance of the decoded string.
    return String(keyChars).intern()
}

private fun toKeyChars(s: String):CharArray{
    val keyChars = s.toCharArray()
    // A one-character chunk gets an extra XOR with 0x6d before it is decoded.
    if(keyChars.size < 2) {
        keyChars[0] = (keyChars[0].code.xor(0x6d)).toChar()
    }
    return keyChars
}
