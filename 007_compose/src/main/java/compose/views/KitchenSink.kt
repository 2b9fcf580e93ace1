/*
 * Builds a demo screen that stacks a long run of controls, one per full-width row, inside a View.
 * Text for the two checkboxes and the link is taken from string tables that decodeStrings builds
 * when the file's top-level values are initialized. The two checkboxes share one remembered
 * Boolean, and the link pops the navigator read from the composition.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.components.layout.views.View

import org.jetbrains.crystal.Link

import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.geometry.unit

import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

// Decodes a packed string table: every entry is preceded by its length and
// masked with the seed and a key that repeats every seven characters.
private fun decodeStrings(
    data: String,
    firstLength: Int,
    count: Int,
    seed: Int,
    shortMask: Int,
    key: (Int) -> Int,
): Array<String> {
    val strings = Array(count) { "" }
    var index = 0
    var length = firstLength
    // Starting at -1 makes the first increment land on 0, and the first entry's length comes from
    // firstLength. After an entry, position sits on the next length character, which the increment
    // then skips. For example, with length 3 the entry spans 0..2, position becomes 3, data[3]
    // gives the next length, and the next entry starts at 4.
    var position = -1
    while (true) {
        position++
        val chars = data.substring(position, position + length).toCharArray()
        // Only one-character entries get the extra shortMask xor, which is applied before the
        // shared key.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor shortMask).toChar()
        }
        for (i in chars.indices) {
            // The key index is i % 7, so it restarts with each entry, and key(6) comes from the
            // lambda's else branch.
            chars[i] = (chars[i].code xor (seed xor key(i % 7))).toChar()
        }
        strings[index++] = String(chars).intern()
        position += length
        // Decoding ends when the last entry reaches the end of the data with no length character
        // after it.
        if (position >= data.length) break
        length = data[position].code
    }
    return strings
}

private val checkboxStrings = decodeStrings("", 37, 3, 30, 1) {
    when (it) {
        0 -> 78
        1 -> 60
        2 -> 45
        3 -> 45
        4 -> 54
        5 -> 118
        else -> 1
    }
}

private val disabledCheckboxStrings = decodeStrings("", 11, 2, 63, 0x7b) {
    when (it) {
        0 -> 61
        1 -> 69
        2 -> 69
        3 -> 68
        4 -> 100
        5 -> 21
        else -> 123
    }
}

private val linkStrings = decodeStrings("", 23, 2, 107, 0x78) {
    when (it) {
        0 -> 100
        1 -> 5
        2 -> 74
        3 -> 75
        4 -> 31
        5 -> 83
        else -> 120
    }
}

@Composable
public fun KitchenSink() {
    View {
        Controls()
    }
}

/**
 * The Row fills the width, aligns its content to the start and top, and pads it above and below by
 * padding.
 */
@Composable
private fun Field(
    padding: Dp = 1.unit,
    content: @Composable RowScope.() -> Unit,
) = Row(
    Modifier.padding(vertical = padding).fillMaxWidth(),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
    content,
)

@Composable
internal fun Controls() {
    Field { Buttons() }

    Field { Input() }

    Field { Range() }

    Field { Number() }

    Field { Image() }

    Field { Color() }

    Field { File() }

    Field { ComboBox() }

    Field { Dropdown() }

    Field { TextArea() }

    Field { Tab() }

    Field { Spinner() }

    Field { Tabs() }

    Field { Label() }

    Field { TextFields() }

    Field { Toggles() }

    Field { Horizontal() }

    Field { Vertical() }

    Field { Links() }

    Field { Button() }

    Field { Separator() }

    // Both checkboxes read this state, so the disabled one always shows the same value as the
    // enabled one.
    val checkboxState = remember { mutableStateOf(false) }

    Field { Checkbox(checkboxStrings[2], checkboxState.value, { checkboxState.value = it }) }

    // Its callback discards the new value, so only the first checkbox writes the state.
    Field { Checkbox(disabledCheckboxStrings[1], checkboxState.value, {}, enabled = false) }

    Field { Radio() }

    Field { Handler() }

    Field { Pagination() }

    Field { Heading() }

    Field { ProgressBar() }

    Field { Pagination() }

    Field { CheckboxExtended() }

    Field { Icon() }

    // The navigator is read during composition and captured by the click lambda.
    val navigator = localNavigator.current

    Field { Link(linkStrings[0], onClick = { navigator.pop() }) }

    Field { Menus() }

    Field { Dialogs() }
}
