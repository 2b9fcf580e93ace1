package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.jetbrains.crystal.Input

internal object KitchenSinkKtControls8 {
    private var decodedStrings: Array<String> = emptyArray()

    init {
      // Decode strings: each table is a run of chunks, each chunk followed by the length of the next one
      val strings = Array<String>(5) { "" }
      var stringIdx = 0
      var strTable = ""
      var cryptoKey = 118
      var currentOffset = 15
      var i = -1
      var onSecondTable = false
      while (true) {
        i += 1
        strings[stringIdx++] = decode(cryptoKey, decodeChars(strTable.substring(i, i + currentOffset)))
        i += currentOffset
        if (i < strTable.length) {
          currentOffset = strTable[i].code
          continue
        }
        if (onSecondTable) {
          break
        }
        onSecondTable = true
        strTable = ""
        cryptoKey = 10
        currentOffset = 11
        i = -1
      }
      decodedStrings = strings
    }

    operator fun invoke(): @Composable RowScope.() -> Unit {
      // Input bound to a remembered text state, flagged as an error while empty
        return {
          val nameState = remember { mutableStateOf("") }
          val name = nameState.value
          Input(name, onValueChange = { newValue -> nameState.value = newValue }, label = decodedStrings[0], placeholder = decodedStrings[4], hasError = nameState.value.length == 0)
        }
    }

    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x6a).toChar()
        }
        return chars
    }

    // XORs every char with the key and a repeating seven-value mask
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 111
                1 -> 41
                2 -> 29
                3 -> 107
                4 -> 10
                5 -> 70
                else -> 106
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
