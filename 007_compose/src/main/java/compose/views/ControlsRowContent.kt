/*
 * Lays out a fixed-height Scaffold whose body prints the current value of a remembered Boolean
 * flag, followed by a right-aligned row of two buttons. The left button asks the scaffold's
 * SnackbarHostState to show a short snackbar from a newly launched coroutine. The right button
 * flips the flag, which recomposes the Scaffold text. Both button labels are read by index from a
 * string table that the companion builds once by unmasking encoded chunks.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jewel.Button
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ControlsRowContent {

    @Composable
    operator fun invoke(scope: RowScope) {
        // Survives recomposition; the Scaffold body reads it and only the right button's action
        // writes it.
        var hasSnackBar by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Remembered so the same host survives recomposition; the left button reaches it
            // through scaffoldState.
            val snackbarHostState = remember { SnackbarHostState() }
            val scaffoldState = rememberScaffoldState(snackbarHostState = snackbarHostState)

            val scaffoldContent: @Composable (PaddingValues) -> Unit = {
                Text(
                    modifier = Modifier.padding(it),
                    text = hasSnackBar.toString()
                )
            }

            Scaffold(
                modifier = Modifier.fillMaxWidth().height(240.dp),
                scaffoldState = scaffoldState,
                snackbarHost = { SnackbarHost(it) },
                content = scaffoldContent
            )

            Row(
                modifier = Modifier.padding(top = 1.unit).fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {

                // Keyed on scaffoldState, so the lambda is rebuilt only when a different scaffold
                // state instance appears.
                val buttonLeftAction: () -> Unit = remember(scaffoldState) {
                    {
                        scaffoldState.snackbarHostState.apply {
                            // showSnackbar is a suspend function, so each click launches its own
                            // coroutine to call it.
                            CoroutineScope(Dispatchers.IO).launch {
                                showSnackbar(message = "", duration = SnackbarDuration.Short)
                            }
                        }
                    }
                }
                Button(strings[4], buttonLeftAction)

                Spacer(modifier = Modifier.width(1.unit))

                // Keyed on hasSnackBar, so the lambda is rebuilt after each toggle; the delegated
                // var writes through to the remembered state either way.
                val buttonRightAction: () -> Unit = remember(hasSnackBar) {
                    {
                        hasSnackBar = !hasSnackBar
                    }
                }

                Button(strings[14], buttonRightAction)
            }
        }
    }


    companion object {

        private val strings: Array<String> = decodeStrings()

        // Decodes the masked string table: two blocks, each a run of length-prefixed chunks.
        private fun decodeStrings(): Array<String> {
            // Room for 15 entries; count advances once per decoded chunk across both blocks.
            val result = arrayOfNulls<String>(15)
            var count = 0
            var data = ""
            var length = data.length
            // The first chunk's length comes from this char code; each later chunk's length is the
            // code of the char just before it.
            var chunkLength = '%'.code
            var position = -1
            var key = 7
            var secondBlock = false
            while (true) {
                // Steps past the length char, or from -1 to 0 on a block's first pass, so the
                // chunk starts right after it.
                position++
                val chunk = data.substring(position, position + chunkLength)
                result[count++] = unmask(key, toChars(chunk))
                position += chunkLength
                // If data remains, the char at position is the next chunk's length prefix.
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                // Running out of data in the second block ends decoding; otherwise the state
                // resets for the second block with its own key and first length.
                if (secondBlock) {
                    break
                }
                secondBlock = true
                data = ""
                length = data.length
                chunkLength = 'J'.code
                position = -1
                key = 28
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR on its single char before unmask.
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period 7, e.g. index 8 uses the same mask as index 1.
                val mask = when (index % 7) {
                    0 -> 68
                    1 -> 54
                    2 -> 74
                    3 -> 91
                    4 -> 62
                    5 -> 115
                    else -> 78
                }
                // XOR with key xor mask is its own inverse, so it turns masked chars back into
                // plain text.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
