/*
 * Renders one row of the installed-tool configuration section: a label, an input holding the Xmx
 * value and a trailing text. Label and text come from a string table decoded once when the file
 * loads: decodeRowStrings splits encoded data into segments with decodeSegments and unmasks each
 * one through flipSingleChar and decodeChars. The input and its error flag share isValidXmx with
 * handleXmxInputChange.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit

import org.xnap.commons.i18n.I18n

// Encoded string table, decoded once when the file is loaded.
private val rowStrings: Array<String?> = decodeRowStrings()

/**
 * Fills ten slots. The first call returns the next free index, so the second call appends its
 * strings after the first call's strings.
 */
private fun decodeRowStrings(): Array<String?> {
    val result = arrayOfNulls<String>(10)
    val next = decodeSegments("", 28, 92, result, 0)
    decodeSegments("", 2, 114, result, next)
    return result
}

// The first segment has a fixed length; every following segment is prefixed by its length char.
private fun decodeSegments(data: String, firstLength: Int, key: Int, target: Array<String?>, startIndex: Int): Int {
    var index = startIndex
    var position = 0
    var length = firstLength
    // Each pass decodes one segment. After the first segment, the char at position holds the next
    // segment's length and is skipped before that segment is read.
    while (true) {
        target[index++] = decodeChars(key, flipSingleChar(data.substring(position, position + length)))
        position += length
        if (position >= data.length) return index
        length = data[position].code
        position++
    }
}

/**
 * Only one-character strings get the extra xor with 0x4f; longer strings are returned unchanged.
 */
private fun flipSingleChar(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x4f).toChar()
    }
    return chars
}

private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask repeats every seven chars and is combined with the per-call key, so the same
        // char decodes differently at different offsets.
        val mask = when (i % 7) {
            0 -> 66
            1 -> 119
            2 -> 29
            3 -> 45
            4 -> 78
            5 -> 73
            else -> 79
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning lets equal decoded strings share one instance.
    return String(chars).intern()
}

internal class ConfigurationSectionRowContent(
    private val i18n: I18n,
    private val intellijSettings: IntelliJModel,
    private val isValidXmx: MutableState<Boolean>,
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) = scope.run {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The label, input and trailing text all align by baseline, so the three sit on one
            // text line.
            Label(text = i18n.tr(rowStrings[7]), modifier = Modifier.alignByBaseline())

            Spacer(Modifier.width(1.unit))

            // When xmx is null, the input shows defaultXmx, normalized before display.
            Input(
                value = (intellijSettings.xmx ?: intellijSettings.defaultXmx).normalizeXmx().toString(),
                modifier = Modifier.alignByBaseline().width(7.unit)
                    .semantics { contentDescription = "settings.xmx.dialog.input.name" },
                onValueChange = { intellijSettings.handleXmxInputChange(isValidXmx, applicationManager, tool) },
                isError = !isValidXmx.value,
            )

            Spacer(Modifier.width(1.unit))

            Text(text = i18n.tr(rowStrings[8]), modifier = Modifier.alignByBaseline())
        }
    }
}
