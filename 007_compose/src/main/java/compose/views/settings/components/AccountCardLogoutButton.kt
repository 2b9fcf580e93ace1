/*
 * Builds a logout button for the active account. Its label is a key decoded once by XOR at load
 * time and then translated through I18n. A click launches a coroutine on the account provider that
 * records a logout analytics event and then logs the account out.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.manager.StatisticsManager
import jewel.Button
import kotlinx.coroutines.launch
import org.xnap.commons.i18n.I18n

// XOR table used to decode the stored strings below
private val decodeTable = intArrayOf(84, 120, 74, 81, 14, 90, 43)

// Encoded segments: the first one is 18 chars long, the char after it holds the next segment's length
private val encodedStrings = ""

private val buttonTextKey: String =
    decodeSegment(encodedStrings.substring(19, 19 + encodedStrings[18].code))

private fun decodeSegment(segment: String): String {
    val chars = segment.toCharArray()
    // A one-char segment gets an extra XOR with 0x2b before the common pass.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x2b).toChar()
    }
    for (index in chars.indices) {
        // Each char is XORed with 122 combined with the table entry at its index mod 7, so
        // segments longer than seven chars reuse the table cyclically.
        chars[index] = (chars[index].code xor (122 xor decodeTable[index % 7])).toChar()
    }
    return String(chars).intern()
}

internal fun AccountCardLogoutButton(
    i18n: I18n,
    jba: JetBrainsAccountProvider,
    statisticsManager: StatisticsManager,
    activeAccount: JetBrainsAccount
): @Composable () -> Unit = {
    Button(onClick = {
        jba.launch {
            statisticsManager.event(Counters.UI.JetBrainsAccount, EventAction.Logout + EventGenerator.Mouse)
            jba.logout(activeAccount)
        }
    }, text = i18n.tr(buttonTextKey)
    )
}
