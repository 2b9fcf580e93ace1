/*
 * Produces localized UI text and ties Compose lifecycles to cleanup: a relative-time label, signal
 * subscriptions and window shortcuts that are released when their effect leaves composition,
 * lookups of account providers on an AccountManager, and soft-hyphenated text. Localized keys and
 * the Space id prefix are read from the private strings table, which is filled once when the
 * file's top-level values are first initialized.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectScope

import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import org.jetbrains.crystal.LocalApplicationWindow
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.Shortcut

@Composable
fun humanizedRelativeTime(timestamp: Long): String {
    val currentTimeMillis = System.currentTimeMillis()
    val i18n = LocalI18n.current
    // Whole seconds elapsed; a future timestamp gives a negative diff and so takes the first
    // branch.
    val diff = (currentTimeMillis - timestamp) / 1000

    // Thresholds are a minute, hour, day, week, 30-day month and 365-day year, each unit
    // truncated, e.g. diff 7200 gives hours = 2 and diff 1300000 gives weeks = 2.
    return when {
        diff < 60L -> i18n.tr(strings[26])
        diff < 3600L -> {
            val minutes = (diff / 60).toLong()
            // Each plural call passes two table entries and the count twice.
            i18n.trn(strings[34], strings[23], minutes, minutes)
        }
        diff < 86400L -> {
            val hours = (diff / 3600).toLong()
            i18n.trn(strings[13], strings[18], hours, hours)
        }
        diff < 604800L -> {
            val days = (diff / 86400).toLong()
            i18n.trn(strings[3], strings[9], days, days)
        }
        diff < 2592000L -> {
            val weeks = (diff / 604800).toLong()
            i18n.trn(strings[22], strings[1], weeks, weeks)
        }
        diff < 31536000L -> {
            val months = (diff / 2592000).toLong()
            i18n.trn(strings[8], strings[12], months, months)
        }
        else -> {
            val years = (diff / 31536000).toLong()
            i18n.trn(strings[7], strings[30], years, years)
        }
    }
}

@Composable
fun <T> DisposableSignalSubscription(block: DisposableEffectScope.() -> Subscription<T>) {
    // Keyed on Unit, so block runs once when this enters composition and its subscription is
    // closed only when it leaves.
    androidx.compose.runtime.DisposableEffect(Unit) {
        val subscription = block()
        onDispose {
            subscription.close()
        }
    }
}

@Composable
fun DisposableShortcutSubscription(
    input: Any,
    block: ShortcutSubscriptionScope.() -> Unit
) {
    val applicationWindow = LocalApplicationWindow.current
    // Keyed on input: a changed input disposes the previous effect, removing its shortcuts, before
    // block runs again.
    androidx.compose.runtime.DisposableEffect(input) {
        val shortcuts = mutableListOf<Shortcut>()
        val scope = ShortcutSubscriptionScope(shortcuts, applicationWindow)
        block(scope)
        object : androidx.compose.runtime.DisposableEffectResult {
            override fun dispose() {
                // Removes every shortcut in the list handed to the scope, from the window captured
                // at composition.
                shortcuts.forEach { shortcut ->
                    applicationWindow.removeShortcut(shortcut)
                }
            }
        }
    }
}

val AccountManager.jba: JetBrainsAccountProvider
    get() = providers.value.filterIsInstance<JetBrainsAccountProvider>().single()

val AccountManager.enterprise: ToolboxEnterpriseAccountProvider?
    get() = providers.value.filterIsInstance<ToolboxEnterpriseAccountProvider>().firstOrNull()

fun AccountManager.space(domainUrl: String): SpaceAccountProvider {
    val spaceIdPrefix = strings[2]
    // Reuses the provider whose id is the table prefix followed by domainUrl, otherwise registers
    // a new one.
    return providers.value.filterIsInstance<SpaceAccountProvider>()
        .firstOrNull { it.id == spaceIdPrefix + domainUrl }
        ?: registerSpaceProvider(domainUrl)
}

fun String.breakable(): String {
    var breakableText = ""
    this.forEach {
        breakableText += "$it\u00AD"
    }
    return breakableText
}

// Encoded string table: two length-prefixed segments, each decoded with its own key.
private val strings: Array<String> = run {
    val table = Array(35) { "" }
    var index = 0
    var data = ""
    var length = data.length
    var chunkLength = '2'.code
    var pos = -1
    var key = 49
    var secondSegment = false
    while (true) {
        pos++
        table[index++] = decodeString(key, toKeyedChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
            chunkLength = data[pos].code
            continue
        }
        if (secondSegment) break
        secondSegment = true
        data = ""
        length = data.length
        chunkLength = '\u001e'.code
        pos = -1
        key = 115
    }
    table
}

private fun toKeyedChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x1c).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask cycles with period seven over character positions and is XORed with the key
        // before being applied.
        val mask = when (index % 7) {
            0 -> 84
            1 -> 74
            2 -> 79
            3 -> 70
            4 -> 39
            5 -> 126
            else -> 28
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded entries share one instance.
    return String(chars).intern()
}
