/*
 * Provides a hotkey capture field for Compose desktop. HotkeyInput intercepts key events on an
 * Input, turns each press or release into a shortcut string with convertToShortcut, and shows it
 * through beautifyShortcut, which rewrites the text only on macOS. Local state holds the text on
 * screen, while the caller-owned value changes only through onValueChange; a description link
 * clears both. Strings looked up by index come from tables built at file initialization by
 * decodeTable, which splits blobs into segments and hands each to decodeString.
 */
package compose.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.DesktopPlatform
import androidx.compose.ui.platform.LocalDesktopPlatform
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultTween
import java.awt.event.KeyEvent
import org.jetbrains.crystal.Input

// Encoded string table for this file: each blob holds length-prefixed segments, decoded with the blob's key.
private val strings: Array<String> = decodeTable(
    24,
    0x2d,
    intArrayOf(123, 49, 103, 121, 33, 11, 45),
    Triple("", 115, '\u001c'),
    Triple("", 41, '\u0006'),
)

// Encoded string table for the description entry.
private val descriptionStrings: Array<String> = decodeTable(
    4,
    0x7f,
    intArrayOf(48, 125, 13, 122, 85, 48, 127),
    Triple("", 56, '\u0006'),
    Triple("", 84, '\u0016'),
)

@Composable
fun HotkeyInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    label: String? = null,
    isErrorValue: Boolean = false
) {
    val localI18n = LocalI18n.current
    // Keyed on value, so the shown text resets to the caller's value whenever a new one arrives.
    var state by remember(value) { mutableStateOf(value) }

    Field(
        Modifier.animateContentSize(defaultTween()),
        description = {
            FadeInOut(state.isNotEmpty()) {
                DescriptionEntry {
                    LinkButton(
                        localI18n.tr(descriptionStrings[0]),
                        {
                            // The caller is notified first, then local state is cleared so the
                            // field empties at once, before recomposition brings the new value.
                            onValueChange("")
                            state = ""
                        },
                    )
                }
            }
        },
    ) {
        Input(
            beautifyShortcut(state),
            Modifier.onPreviewKeyEvent {
                // Only press and release events are processed; any other key event skips this
                // block but is still consumed by the true below.
                if (it.nativeKeyEvent.id == KeyEvent.KEY_PRESSED || it.nativeKeyEvent.id == KeyEvent.KEY_RELEASED) {
                    var shortcut = it.nativeKeyEvent.convertToShortcut()
                    // A release that leaves no modifiers or key produces an empty shortcut, so the
                    // committed value is shown again instead of a blank field.
                    if (it.nativeKeyEvent.id == KeyEvent.KEY_RELEASED && shortcut.isEmpty()) {
                        shortcut = value
                    }
                    state = shortcut
                    // Only events with a real character commit. A modifier-only press updates the
                    // preview but never calls onValueChange, and a shortcut equal to the current
                    // value is not reported again.
                    if (it.nativeKeyEvent.keyChar != KeyEvent.CHAR_UNDEFINED && value != state) {
                        onValueChange(state)
                    }
                }
                // Consuming every event stops the underlying input from inserting typed text
                // itself; onKeyEvent below also consumes whatever reaches it.
                true
            }.onKeyEvent { true }.onFocusChanged {
                // Gaining focus clears the display to wait for a new combination; losing focus
                // with nothing captured restores the committed value.
                if (it.hasFocus) {
                    state = ""
                }
                if (!it.hasFocus && state == "") {
                    state = value
                }
            }.then(modifier),
            enabled = enabled,
            readOnly = readOnly,
            label = label,
            isErrorValue = isErrorValue,
        )
    }
}

/**
 * Joins modifier labels and then the key with no separator. Modifier order differs by OS, and
 * AltGraph is checked only off macOS.
 */
fun KeyEvent.convertToShortcut(): String {
    val result = mutableListOf<String>()
    if (OS.isMac()) {
        if (isControlDown) result.add(strings[6])
        if (isAltDown) result.add(strings[2])
        if (isShiftDown) result.add(strings[3])
        if (isMetaDown) result.add(strings[4])
    } else {
        if (isControlDown) result.add(strings[6])
        if (isMetaDown) result.add(strings[4])
        if (isShiftDown) result.add(strings[3])
        if (isAltDown) result.add(strings[2])
        if (isAltGraphDown) result.add(strings[13])
    }
    // A pure modifier press has CHAR_UNDEFINED, so only the modifier labels are returned.
    if (keyChar != KeyEvent.CHAR_UNDEFINED) {
        // The virtual key code is used instead of keyChar, so the key part ignores Shift and
        // layout; letters are uppercased and Escape gets its own label.
        val char = keyCode.toChar()
        val key = if (char.isLetter()) {
            char.uppercaseChar().toString()
        } else if (char == KeyEvent.VK_ESCAPE.toChar()) {
            strings[22]
        } else {
            char.toString()
        }
        result.add(key)
    }
    return result.joinToString("")
}

@Composable
private fun beautifyShortcut(shortcut: String): String {
    // Empty input is returned unchanged, and so is any shortcut on a platform other than macOS.
    if (shortcut.isEmpty()) return shortcut
    val desktopPlatform = LocalDesktopPlatform.current
    if (desktopPlatform != DesktopPlatform.MacOS) return shortcut
    return shortcut
        .replace("", "")
        .replace(strings[23], "")
        .replace(strings[1], "")
        .replace(strings[5], "")
        .replace(strings[16], "")
        .replace(strings[19], "")
        .replace(strings[8], "")
        .replace(strings[14], "")
        .replace(strings[9], "")
        .replace(strings[10], "")
        .replace(strings[15], "")
        .replace(strings[18], "")
        .replace(strings[12], "")
}

// Splits each blob into segments whose length is given by the char before them (the first length is passed in).
private fun decodeTable(
    size: Int,
    singleCharMask: Int,
    cycle: IntArray,
    vararg blobs: Triple<String, Int, Char>,
): Array<String> {
    // Slots are filled in order across all blobs, so the total number of segments must equal size,
    // or the unchecked cast returns an array holding nulls.
    val table = arrayOfNulls<String>(size)
    var count = 0
    for ((blob, key, firstLength) in blobs) {
        // Trace with first length L: pos goes from -1 to 0, the segment is [0, L), and pos becomes
        // L. The char at L gives the next length, and pos steps past it, so each later segment is
        // preceded by its one-char length.
        var segmentLength = firstLength.code
        var pos = -1
        while (true) {
            pos++
            table[count++] = decodeString(key, blob.substring(pos, pos + segmentLength), singleCharMask, cycle)
            pos += segmentLength
            if (pos >= blob.length) break
            segmentLength = blob[pos].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun decodeString(key: Int, segment: String, singleCharMask: Int, cycle: IntArray): String {
    val chars = segment.toCharArray()
    // A one-char segment gets an extra xor with singleCharMask before the common pass.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor singleCharMask).toChar()
    }
    for (index in chars.indices) {
        // Each char is xored with key xor an entry of cycle chosen by index mod 7; for example,
        // index 8 uses cycle[1].
        chars[index] = (chars[index].code xor (key xor cycle[index % 7])).toChar()
    }
    return String(chars).intern()
}
