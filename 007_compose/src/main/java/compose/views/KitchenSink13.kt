/*
 * Composes a row's content as a radio button group of three items, keeping the selected value in a
 * MutableState that the Composer remembers across recompositions. invoke fetches or creates that
 * state in one replaceable group, then fetches or rebuilds a KitchenSink13Lambda11 setter in a
 * second group. It passes the current value and the setter to RadioButtonGroup, so choosing an
 * item writes back into the state and invoke runs again with the new value.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.RadioButtonGroup
import jewel.RadioItem
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR

object KitchenSink13 : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, i: Int) {
        val guard = flowGuard()
        // Infix and/xor bind tighter than !=, so this tests ((i and 0x51) xor 0x10) != 0: i = 0x10
        // gives 0 and lets a skipping composer go straight to skipToGroupEnd, while i = 0x11 gives
        // 1 and always recomposes.
        if (i and 0x51 xor 0x10 != 0 || !composer.skipping) {
            val radioItemArr = arrayOf(
                RadioItem(labels[8], "", labels[0]),
                RadioItem(labels[3], "", labels[6], WARNING_TEXT_COLOR.current),
                RadioItem(labels[2], "", labels[5], null, false)
            )
            val radioItemsArr = listOf(*radioItemArr)
            composer.startReplaceableGroup(-3687241)
            sourceInformation(composer, labels[1])
            var rememberedValue = composer.rememberedValue()
            val empty = Composer.Empty
            // Composer.Empty is seen only on the first composition of this slot; later passes
            // reuse the stored state, so the selection survives recomposition and starts at the
            // first item's value.
            if (rememberedValue == empty) {
                rememberedValue = mutableStateOf(radioItemsArr[0].value)
                composer.updateRememberedValue(rememberedValue)
            }
            composer.endReplaceableGroup()
            val mutableState = rememberedValue as MutableState<String>
            val value = mutableState.value
            val modifier: Modifier? = null
            composer.startReplaceableGroup(-3686930)
            sourceInformation(composer, labels[4])
            val changed = composer.changed(mutableState)
            var rememberedValue12 = composer.rememberedValue()
            // The setter is rebuilt only when the state object changed or the slot is new, so
            // RadioButtonGroup receives the same callback instance on ordinary recompositions.
            if (changed || rememberedValue12 == empty) {
                val radioButtonGroupAwtStateFunction = KitchenSink13Lambda11(mutableState)
                rememberedValue12 = radioButtonGroupAwtStateFunction
                composer.updateRememberedValue(rememberedValue12)
            }
            composer.endReplaceableGroup()
            RadioButtonGroup(radioItemsArr, value, modifier, rememberedValue12 as (String) -> Unit, composer, 0, 4)
            if (guard == null) {
                return
            }
        }
        composer.skipToGroupEnd()
    }

    /**
     * Filled when the object initializes, before invoke can run, so every labels index read in
     * invoke is already set.
     */
    private val labels = unpack()

    // Strings are stored XOR-encoded in chunks, each chunk prefixed by its length
    private fun unpack(): Array<String> {
        val result = Array(9) { "" }
        var count = 0
        var packed = ""
        var length = packed.length
        var chunk = 18
        var key = 56
        var second = false
        var pos = -1
        while (true) {
            // The first chunk starts at index 0 with length 18; after that pos lands on a length
            // character and this increment steps past it, e.g. a length character at 18 makes the
            // next chunk start at 19.
            pos++
            result[count++] = decode(key, prepare(packed.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = packed[pos].code
                continue
            }
            if (second) {
                break
            }
            packed = ""
            length = packed.length
            chunk = 11
            key = 85
            second = true
            pos = -1
        }
        return result
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 14
                1 -> 105
                2 -> 57
                3 -> 25
                4 -> 111
                5 -> 69
                else -> 74
            }
            // With key 56, index 0 uses 56 xor 14 = 54, and index 7 reuses that same mask.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
