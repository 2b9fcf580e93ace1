/*
 * Shows a button that copies the application's full name and version and the OS name and version,
 * joined by strings[0], and is labelled with strings[1]. The strings array is filled once, at
 * initialisation, by splitting a packed string into pieces and passing each through decode.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR

// Encoded strings are stored back to back, each prefixed by its length.
private val strings: Array<String> = run {
    val ss = Array(3) { "" }
    var i = 0
    val s = ""
    val length = s.length
    // The first piece is read as two chars; the length of each later piece is the code of the char
    // just before it.
    var c = 2
    var i1 = -1
    while (true) {
        i1++
        ss[i++] = decode(15, toCharArray(s.substring(i1, i1 + c)))
        i1 += c
        if (i1 >= length) {
            break
        }
        c = s[i1].code
    }
    ss
}

// XORs each char with the given key and a position-dependent value.
private fun decode(i: Int, cs: CharArray): String {
    val length = cs.size
    for (i2 in 0 until length) {
        val c = cs[i2]

        // The per-position value repeats every 7 chars and is XORed with the caller's key.
        val i7 = when (i2 % 7) {
            0 -> 49
            1 -> 53
            2 -> 37
            3 -> 123
            4 -> 35
            5 -> 33
            else -> 12
        }

        cs[i2] = (c.code xor (i xor i7)).toChar()
    }

    return String(cs).intern()
}

private fun toCharArray(s: String): CharArray {
    val cs = s.toCharArray()

    // A one-char piece gets an extra XOR with 12 before decode.
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 12).toChar()
    }

    return cs
}

@Composable
internal fun AnimatedVisibilityScope.AppCardLambda1() {
    val applicationFullNameVersion = Build.applicationFullNameVersion
    val nameAndVersion = OS.nameAndVersion

    // The text color is read from the SECONDARY_TEXT_COLOR composition local.
    CopyToClipboardButton(
        copyText = applicationFullNameVersion + strings[0] + nameAndVersion,
        textToDisplay = strings[1],
        textColor = SECONDARY_TEXT_COLOR.current
    )
}
