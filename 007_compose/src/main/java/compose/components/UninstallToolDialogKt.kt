/*
 * Shows a confirmation dialog for removing a tool. Its heading, body and button texts depend on
 * uninstallInfo.remove, and each text is looked up through the i18n translator using keys from a
 * table built once at load time. Confirming starts uninstallApplication in the application
 * manager's coroutine scope, records an Ok statistics event and calls onConfirm. Cancelling
 * records a Cancel event and calls onCancel. decodeStrings fills the key table by XOR-decoding
 * length-prefixed chunks through toChars and decode.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.Notification
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import kotlinx.coroutines.launch

@Composable
fun UninstallToolDialog(
    uninstallInfo: ToolUninstallInfo? = null,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    // The three composition locals are read before the null check, so a null uninstallInfo still
    // reads them but draws nothing.
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // A null uninstallInfo, which is the default, renders no dialog.
    if (uninstallInfo == null) return

    val title = if (uninstallInfo.remove) {
        i18n.tr(strings[5])
    } else {
        i18n.tr(strings[3])
    }

    val description = if (uninstallInfo.remove) {
        i18n.tr(strings[1], uninstallInfo.name)
    } else {
        i18n.tr(strings[7], uninstallInfo.name)
    }

    val message = if (uninstallInfo.remove) {
        i18n.tr(strings[10])
    } else {
        i18n.tr(strings[6])
    }

    val uninstallLabel = i18n.tr(strings[4])

    // The dialog heading is the description text containing the tool name, while the `title` text
    // labels the primary button and uninstallLabel labels the secondary one.
    Dialog(
        title = description,
        body = message,
        onPrimaryActionClick = {
            applicationManager.launch {
                applicationManager.uninstallApplication(uninstallInfo.applicationType, uninstallInfo.channelId)
            }
            statisticsManager.event(
                Counters.UI.Notifications,
                uninstallInfo.eventGenerator + EventAction.Ok + Notification.ConfirmUninstall
            )
            onConfirm()
        },
        primaryActionText = title,
        secondaryActionText = uninstallLabel,
        onCancel = {
            statisticsManager.event(
                Counters.UI.Notifications,
                uninstallInfo.eventGenerator + EventAction.Cancel + Notification.ConfirmUninstall
            )
            onCancel()
        }
    )
}

/**
 * Built once at file initialisation, and the indexes used above must stay below the table's 14
 * slots.
 */
private val strings: Array<String> = decodeStrings()

// Builds the string table from length-prefixed encoded chunks.
private fun decodeStrings(): Array<String> {
    val buffer = Array(14) { "" }
    var index = 0
    var data = ""
    var length = data.length
    // This constant gives the first chunk's length. Each later length is the character right after
    // a chunk, and the offset++ that follows skips that character.
    var chunkLength = '2'.code
    var offset = -1
    outer@ while (true) {
        var key = 84
        offset++
        var chunk = data.substring(offset, offset + chunkLength)
        var pass = -1
        while (true) {
            val decoded = decode(key, toChars(chunk))
            when (pass) {
                0 -> {
                    buffer[index++] = decoded
                    offset += chunkLength
                    if (offset < length) {
                        chunkLength = data[offset].code
                    } else {
                        break@outer
                    }
                }
                else -> {
                    buffer[index++] = decoded
                    offset += chunkLength
                    if (offset < length) {
                        chunkLength = data[offset].code
                        continue@outer
                    }
                    // When the first block runs out, data, length and offset are reset and
                    // decoding continues as pass 0 with key 54, where reaching the end stops the
                    // outer loop.
                    data = ""
                    length = data.length
                    chunkLength = '\u001c'.code
                    offset = -1
                }
            }
            key = 54
            offset++
            chunk = data.substring(offset, offset + chunkLength)
            pass = 0
        }
    }
    return buffer
}

private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    // Only a one-character chunk gets an extra XOR with 0x6a before decode.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6a).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        // The mask repeats every 7 positions. For example, position 9 gives 9 % 7 = 2, so mask
        // 122, and with key 84 the character is XORed with 84 xor 122 = 46.
        val mask = when (position % 7) {
            0 -> 119
            1 -> 33
            2 -> 122
            3 -> 49
            4 -> 21
            5 -> 106
            else -> 106
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    // intern() makes equal decoded strings share one instance.
    return String(chars).intern()
}
