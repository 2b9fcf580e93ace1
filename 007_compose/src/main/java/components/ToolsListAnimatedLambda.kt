/*
 * Builds the animated content that offers an update-all action. invoke wraps applicationManager in
 * a ToolsListUpdateAllAction and takes the translated label from the third entry of strings. It
 * then passes the updateAll navigation entry, the label, the action and a ToolsListButtonLambda to
 * BoxWithHotkey. strings is filled once, when the companion object initialises, by splitting a
 * packed string into length-prefixed parts and XOR-decoding each part.
 */
package components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import org.jetbrains.crystal.BoxWithHotkey
import com.jetbrains.toolbox.ui.navigation.UpdateAll as updateAll
import org.xnap.commons.i18n.I18n

internal class ToolsListAnimatedLambda(
    private val i18n: I18n,
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager
) : Function3<AnimatedVisibilityScope, Composer?, Int, Unit> {
    @androidx.compose.runtime.Composable public override operator fun invoke(
        receiver: AnimatedVisibilityScope,
        p1: Composer?,
        p2: Int
    ) {
        // This single instance goes both to BoxWithHotkey and to the button lambda, so both
        // trigger the same update call.
        val updateAllApplications: () -> Unit = ToolsListUpdateAllAction(applicationManager)
        // Index 2 is the last of the three slots that strings allocates.
        val buttonText: String = i18n.tr(strings[2])
        BoxWithHotkey(
            updateAll,
            buttonText,
            updateAllApplications,
            ToolsListButtonLambda(buttonText, statisticsManager, updateAllApplications)
        )
    }

    private companion object {
        private val strings: Array<String> = run {
            // Splits the packed string into length-prefixed parts and decodes each of them
            val result = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = "".length
            // The first part has a fixed length of 10. Each later length is read from the
            // character code just before that part.
            var partLength = 10
            // Starts at -1 because each pass first steps over a prefix character, and for the
            // first part that step lands on index 0.
            var start = -1
            while (true) {
                start++
                result[count++] = decodeString(idx = 2, stringParts = toXorChars(string = encoded.substring(start, start + partLength)))
                start += partLength
                if (start >= length) {
                    break
                }
                partLength = encoded[start].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toXorChars(string: String): CharArray {
            val chars = string.toCharArray()
            if (chars.size < 2) {
                // Only a one-character part gets this extra XOR before the positional mask is
                // applied.
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decodeString(idx: Int, stringParts: CharArray): String {
            for (position in stringParts.indices) {
                // The key repeats every seven characters, and each key entry is combined with idx
                // before it is applied.
                val mask = when (position % 7) {
                    0 -> 71
                    1 -> 37
                    2 -> 65
                    3 -> 76
                    4 -> 4
                    5 -> 114
                    else -> 19
                }
                stringParts[position] = (stringParts[position].code xor (idx xor mask)).toChar()
            }
            // intern() returns the pooled instance for the decoded text.
            return String(stringParts).intern()
        }
    }
}
