/*
 * Builds a table of strings by XOR-decoding chunks of characters once at load, then draws a
 * composable screen that offers to install a feed item. The screen takes its navigator, feed
 * manager and translator from composition locals. It finds its texts through that table and the
 * translator. Confirming starts the install in the background and moves to the main screen.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.humanFileSize
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalFeedjetManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.i18n.tra
import com.jetbrains.toolbox.ui.components.layout.views.DefaultViewContentPaddings as defaultViewContentPaddings
import org.jetbrains.crystal.SecondaryText
import jewel.Button
import jewel.ImageFromDataUrl
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

// String table, decoded once when the file class is loaded.
@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    // Holds 16 slots; count is the next free slot, and slots are filled in decode order.
    val table = arrayOfNulls<String>(16)
    var count = 0
    var data = ""
    var length = data.length
    var chunk = 7
    var pos = -1
    var key = 108
    var lastPart = false
    while (true) {
        pos++
        val piece = data.substring(pos, pos + chunk)
        // Each entry is the chunk that follows pos, and the character right after it gives the
        // next chunk's length.
        table[count++] = decode(key, toMaskedChars(piece))
        pos += chunk
        if (pos < length) {
            chunk = data[pos].code
            continue
        }
        // When the first data runs out, a second pass starts with its own first chunk length and
        // key; when that runs out too, the loop ends.
        if (lastPart) break
        data = ""
        length = data.length
        chunk = 0x1c
        pos = -1
        key = 38
        lastPart = true
    }
    table as Array<String>
}

private fun toMaskedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        // Only single-character chunks get this extra XOR with 0x12 before decoding.
        chars[0] = (chars[0].code xor 0x12).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask repeats every 7 characters; for example, with key 108, index 8 gives 8 % 7 = 1,
        // so mix is 65, and 108 xor 65 = 45 is XORed into that character.
        val mix = when (index % 7) {
            0 -> 82
            1 -> 65
            2 -> 106
            3 -> 90
            4 -> 10
            5 -> 42
            else -> 18
        }
        chars[index] = (chars[index].code xor (key xor mix)).toChar()
    }
    return String(chars).intern()
}

@Composable
fun ProposeInstall(item: RemoteFeedItem) {
    val navigator = localNavigator.current
    val manager = LocalFeedjetManager.current
    val tr = LocalI18n.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(defaultViewContentPaddings),
        verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ImageFromDataUrl(item.iconUrl,"",Modifier.size(16.unit))
        Label(tr.tr(strings[1]))
        // The translated template gets strings[3] paired with item.name and strings[0] paired with
        // item.version.
        Label(tra(tr, strings[5], strings[3] to item.name,strings[0] to item.version))
        SecondaryText(humanFileSize(item.downloadSize))
        Button(tr.tr(strings[2]), onClick = {
            GlobalScope.launch {
                // The install runs in GlobalScope, so leaving this screen does not cancel it, and
                // the navigation below does not wait for it.
                manager.installFeedjet(item)
            }
            navigator.navigate(Screen.Main)
        }, isDefault = true)
        // This button only goes back and installs nothing.
        Button(tr.tr(strings[15]), onClick = {
            navigator.back()
        })
    }
}
