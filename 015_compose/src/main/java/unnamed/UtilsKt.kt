/*
 * Holds shared Compose and account helpers. A string table is built once when the file loads: two
 * blocks of length-prefixed chunks are each unmasked by decode with a per-block key. The
 * composables tie a subscription's lifetime to their place in the composition. The account
 * extensions pick one provider from the manager's current provider list, and String.breakable
 * inserts soft hyphens so text may wrap at any character.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.currentComposer

import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import org.jetbrains.crystal.LocalApplicationWindow
import com.jetbrains.toolbox.ui.LocalI18n

import org.jetbrains.crystal.ApplicationWindow

import com.jetbrains.toolbox.ui.navigation.Screen

import org.xnap.commons.i18n.I18n

private val lookupStrings = buildLookupStrings()

// Decodes the two encoded blocks of length-prefixed chunks into the string table
private fun buildLookupStrings(): Array<String> {
    val result = arrayOfNulls<String>(35)
    var lookupIndex = 0
    var currentString = ""
    var length = currentString.length
    // Each chunk's length is taken from the character just before it, so pos always advances past
    // one length character and then one chunk.
    var chunkLength = 18
    var pos = -1
    while (true) {
        pos++
        result[lookupIndex++] = decode(60, toKeyChars(currentString.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
            chunkLength = currentString[pos].code
            continue
        }
        break
    }
    currentString = ""
    length = currentString.length
    chunkLength = 'x'.code
    pos = -1
    while (true) {
        pos++
        result[lookupIndex++] = decode(7, toKeyChars(currentString.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
            chunkLength = currentString[pos].code
            continue
        }
        break
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

@Composable
fun HumanizedRelativeTime(timeStamp: Long): String {
    val flag = FeatureColor.counter()
    val i18n: I18n = LocalI18n.current
    // A timestamp in the future gives a negative difference, which falls into the first branch.
    val timeDiffInSeconds = (System.currentTimeMillis() - timeStamp) / 1000
    // Months count as 30 days and years as 365 days. For example, 7200 seconds fails the 3600 test
    // and passes the 86400 test, giving hours = 2, and trn picks the singular or plural pattern
    // for 2.
    val humanizedTime = if (timeDiffInSeconds < 60) {
        i18n.tr(lookupStrings[0])
    } else if (timeDiffInSeconds < 3600) {
        val minutes = timeDiffInSeconds / 60
        i18n.trn(lookupStrings[1], lookupStrings[9], minutes, minutes)
    } else if (timeDiffInSeconds < 86400) {
        val hours = timeDiffInSeconds / 3600
        i18n.trn(lookupStrings[31], lookupStrings[6], hours, hours)
    } else if (timeDiffInSeconds < 604800) {
        val days = timeDiffInSeconds / 86400
        i18n.trn(lookupStrings[10], lookupStrings[19], days, days)
    } else if (timeDiffInSeconds < 2592000) {
        val weeks = timeDiffInSeconds / 604800
        i18n.trn(lookupStrings[11], lookupStrings[22], weeks, weeks)
    } else if (timeDiffInSeconds < 31536000) {
        val months = timeDiffInSeconds / 2592000
        i18n.trn(lookupStrings[25], lookupStrings[5], months, months)
    } else {
        val years = timeDiffInSeconds / 31536000
        i18n.trn(lookupStrings[13], lookupStrings[15], years, years)
    }
    if (flag == 0) {
        Screen.mark("")
    }
    return humanizedTime
}

@Composable
fun <T> DisposableSignalSubscription(
    block: DisposableEffectScope.() -> Subscription<T>
) {
    val flag = FeatureColor.counter()
    // With the key Unit, block runs once on entering the composition, and its subscription is
    // released only when the caller leaves.
    DisposableEffect(Unit) {
        val subscription = block()
        onDispose {
            subscription.unsubscribe()
        }
    }
    if (flag == 0) {
        currentComposer.skipToGroupEnd()
    }
}

@Composable
fun DisposableShortcutSubscription(
    input: Any,
    block: ShortcutSubscriptionScope.() -> Unit
) {
    val flag = FeatureColor.counter()
    val applicationWindow: ApplicationWindow = LocalApplicationWindow.current
    // When input changes, onDispose removes the shortcuts collected so far, and block runs again
    // with a fresh list.
    DisposableEffect(input) {
        val subscriptions = mutableListOf<Any>()
        ShortcutSubscriptionScope(subscriptions, applicationWindow).block()
        onDispose {
            subscriptions.forEach { applicationWindow.removeShortcut(it) }
        }
    }
    if (Screen.marker() == null) {
        FeatureColor.setCounter(flag + 1)
    }
}

val AccountManager.jba: JetBrainsAccountProvider
    get() {
        // a zero counter stops the scan after the first match
        val flag = FeatureColor.counter()
        val matching = ArrayList<JetBrainsAccountProvider>()
        for (provider in providers.value) {
            if (provider !is JetBrainsAccountProvider) {
                continue
            }
            matching.add(provider)
            if (flag == 0) {
                break
            }
        }
        // single() throws if no JetBrainsAccountProvider is found, or if the full scan collects
        // more than one.
        return matching.single()
    }

val AccountManager.space: SpaceAccountProvider
    get() = (providers.value.find { it.id == lookupStrings[3] }
        ?: throw NullPointerException(lookupStrings[20])) as SpaceAccountProvider

fun String.breakable(): String {
    // a zero counter stops after the first character
    val flag = FeatureColor.counter()
    return buildString {
        for (ch in this@breakable) {
            // A soft hyphen after every character lets a line break anywhere. An empty receiver
            // yields an empty string.
            append(ch).append('\u00AD')
            if (flag == 0) {
                break
            }
        }
    }
}

private fun toKeyChars(value: String): CharArray {
    val chars = value.toCharArray()
    // Only a one-character chunk is changed here, by XOR with 0x61.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x61).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        // The mask cycles with period 7, so index 8 uses mask 112; with key 60 that character is
        // XORed with 60 xor 112 = 76.
        val mask = when (index % 7) {
            0 -> 39
            1 -> 112
            2 -> 46
            3 -> 65
            4 -> 94
            5 -> 115
            else -> 97
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // intern() returns the pooled instance, so equal table entries share one String.
    return String(chars).intern()
}
