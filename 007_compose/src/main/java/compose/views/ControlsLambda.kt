/*
 * Shows a row with an avatar beside two labelled text inputs for a name and an email, seeded from
 * the primary account of the current account manager. The account comes from a state-collected
 * flow, so the row recomposes whenever that account changes. The labels and fallback texts come
 * from a string table that is built once, when the object first initializes, before any
 * composition reads it.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.LocalAccountManager

import org.jetbrains.crystal.Avatar

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit

import unnamed.getJba

@Suppress("FunctionName", "UnusedReceiverParameter")
internal object ControlsLambda {
    // Packed string table: two blocks of length-prefixed chunks, each chunk decoded with its block's key.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(21).also { table ->
        var index = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 28
        var offset = -1
        // The first block starts with a 28-char chunk and key 38. Each later chunk's length is the
        // char just before it, so offset starts at -1 and the increment at the top of the loop
        // skips that length char.
        var key = 38
        var secondBlock = false
        while (true) {
            offset++
            table[index++] = decode(key, prepareChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // For example, a first chunk at 0..27 leaves offset 28, data[28] gives the next
            // length, and that chunk starts at 29.
            if (offset < dataLength) {
                chunkLength = data[offset].code
                continue
            }
            // After the second block's data runs out the loop ends, and the chunks of both blocks
            // together fill the 21 slots in order.
            if (secondBlock) break
            data = ""
            dataLength = data.length
            chunkLength = 10
            offset = -1
            key = 13
            secondBlock = true
        }
    } as Array<String>

    private fun prepareChars(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only single-char chunks get this extra xor with 0x18; longer chunks go to decode
        // unchanged.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x18).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask is picked by position modulo 7, and positions 5 and 6 share 24. For
            // example, at index 8 with key 38 the char is xored with 38 xor 111, which is 73.
            val mask = when (i % 7) {
                0 -> 25
                1 -> 111
                2 -> 99
                3 -> 45
                4 -> 38
                else -> 24
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    @Composable
    fun RowScope.invoke() {
        val localJba = LocalAccountManager.current
        // Collecting as state subscribes this composable to account changes.
        val primaryAccount = localJba.jba.primaryAccount.collectAsState()
        val cachedName = primaryAccount.value.let { account ->
            if (account == null) strings[3] else account.userInfo?.fullName?.trim() ?: strings[19]
        }
        val cachedMail = primaryAccount.value.let { account ->
            if (account == null) strings[13] else account.userInfo?.email ?: strings[4]
        }
        
        // remember seeds these only on first composition, so later account changes update the
        // placeholders and avatar fallback but leave any typed text alone.
        val userName = remember { mutableStateOf(cachedName) }
        val userMail = remember { mutableStateOf(cachedMail) }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // While a field is cleared, the avatar falls back to the account-derived value.
            Avatar(displayName = userName.value.ifEmpty { cachedName }, email = userMail.value.ifEmpty { cachedMail })
            Spacer(Modifier.width(2.unit))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Label(strings[5], modifier = Modifier.alignByBaseline())
                    Spacer(Modifier.width(0.5.unit))
                    // The input and label both align by baseline, so the text lines up across
                    // different font metrics.
                    Input(
                        value = userName.value,
                        onValueChanged = { userName.value = it },
                        placeholder = cachedName,
                        modifier = Modifier.alignByBaseline().width(220.dp)
                    )
                }
                Spacer(Modifier.height(0.5.unit))
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Label(strings[20], modifier = Modifier.alignByBaseline())
                    Spacer(Modifier.width(0.5.unit))
                    Input(
                        value = userMail.value,
                        modifier = Modifier.alignByBaseline().width(220.dp),
                        placeholder = cachedMail,
                        onValueChanged = { userMail.value = it },
                    )
                }
            }
        }
    }
}
