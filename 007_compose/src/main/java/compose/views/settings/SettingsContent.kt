/*
 * Renders the settings screen as a composable callable object and builds a small table of decoded
 * log text when the file loads. The table is split into length-prefixed chunks, and each chunk is
 * decoded by XOR with a fixed key and a rotating mask. invoke draws the account cards first, then
 * the appearance, tools, proxy and optional internal sections, in that order. Expansion state for
 * tools and proxy lives in MutableState objects owned by the caller, so toggling here recomposes
 * whoever reads them.
 */
package compose.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.analytics.EventSection
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.ui.views.settings.components.AppearanceBehaviorSection
import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.InternalSection
import com.jetbrains.toolbox.ui.views.settings.components.ProxySection
import compose.views.settings.components.SpaceAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

// Encoded string table; each entry is prefixed by its length as a char.
private val logStrings: Array<String?> = run {
    val strings = arrayOfNulls<String>(2)
    var index = 0
    val encoded = ""
    val length = encoded.length
    // The first chunk's length is fixed at 47 instead of being read from the string; each later
    // length is the char just before its chunk.
    var chunkLength = '/'.code
    var position = -1
    while (true) {
        // This step skips the length char, so for a first length of 47 the next chunk starts at
        // 48.
        position++
        strings[index++] = decodeLogString(30, prepareLogString(encoded.substring(position, position + chunkLength)))
        position += chunkLength
        if (position >= length) {
            break
        }
        chunkLength = encoded[position].code
    }
    strings
}

private fun prepareLogString(s: String): CharArray {
    val chars = s.toCharArray()
    // Only input shorter than two chars is changed here: its first char is XORed with 0x5e before
    // decoding.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5e).toChar()
    }
    return chars
}

// XORs each char with the key and a mask cycling over seven values.
private fun decodeLogString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 103
            1 -> 17
            2 -> 41
            3 -> 76
            4 -> 124
            5 -> 124
            else -> 94
        }
        // The effective XOR value is key xor mask; for i = 1 that is 30 xor 17 = 15.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal class SettingsContent(
    private val accountManager: AccountManager,
    private val updates: UpdateInfo,
    private val toolsExpanded: MutableState<Boolean>,
    private val toolsExpandCondition: Boolean,
    private val proxyExpanded: MutableState<Boolean>,
    private val proxyExpandCondition: Boolean,
    private val statisticsManager: StatisticsManager
) {
    @Composable
    operator fun invoke() {
        AccountCard()
        // Collecting the providers flow as state makes the screen recompose whenever the provider
        // list changes.
        val providers by accountManager.providers.collectAsState()
        providers.filterIsInstance<SpaceAccountProvider>().forEach { provider ->
            LaunchedEffect(provider) {
                Logger.info(logStrings[1] + provider)
            }
            val accounts by provider.accounts.collectAsState()
            // Only the first account of each Space provider gets a card, and a provider with no
            // accounts adds nothing.
            accounts.firstOrNull()?.let {
                AccountDelimiter()
                SpaceAccountCard(it) {
                    // Logout runs as a coroutine launched on the provider itself, so the click
                    // handler returns without waiting for it.
                    provider.launch {
                        provider.logout(it)
                    }
                }
            }
        }
        // Only the first enterprise provider is used, and its card appears only while its primary
        // account is non-null.
        providers.filterIsInstance<ToolboxEnterpriseAccountProvider>()
            .firstOrNull()?.let { provider ->
                val user by provider.primaryAccount.collectAsState()

                user?.let {
                    AccountDelimiter()
                    EnterpriseAccountCard(it)
                }
            }
        AccountDelimiter()
        AppearanceBehaviorSection(updates)
        ToolsSection(toolsExpanded.value, toolsExpandCondition) {
            // The value is read before it is flipped, so the event is recorded only when the
            // section is about to expand, not when it collapses.
            if (!toolsExpanded.value) {
                statisticsManager.event(
                    Counters.UI.SelfSettings,
                    EventAction.ExpandSection + EventGenerator.Mouse + EventSection.Tools
                )
            }
            toolsExpanded.value = !toolsExpanded.value
        }
        // Unlike ToolsSection, the toggle callback comes second and the expand condition last.
        ProxySection(proxyExpanded.value, {
            if (!proxyExpanded.value) {
                statisticsManager.event(
                    Counters.UI.SelfSettings,
                    EventAction.ExpandSection + EventGenerator.Mouse + EventSection.Proxy
                )
            }
            proxyExpanded.value = !proxyExpanded.value
        }, proxyExpandCondition)
        // The settings flow is collected on each recomposition, so switching the internal flag
        // shows or hides this section.
        if ((LocalSettingsManager.current as SettingsManager).settings.collectAsState().value.internal.enabled) {
            InternalSection()
        }
    }
}
