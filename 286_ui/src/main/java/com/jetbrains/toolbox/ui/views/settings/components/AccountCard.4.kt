/*
 * Renders two pieces of the account card's sign-in state: a loader row shown while authenticating,
 * and a troubleshooting line with a copy-link action. Clicking the link cancels any pending login,
 * starts a new one without opening the browser, and copies its URL to the clipboard in a coroutine
 * on the passed-in scope. It also sets a caller-owned copied flag, which swaps the inline copy
 * icon for a checkmark.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.em

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.desktop.clipboard.Clipboard
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.InlineIcon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun RowScope.AuthenticatingLoader(
    i18n: I18n,
) {
    // heightIn here sets only a minimum, so the row is at least 3 units tall and can grow with the
    // loader content.
    Row(modifier = Modifier.heightIn(3.unit), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Loader {
            AuthenticatingLoaderContent(i18n)
        }
    }
}

@Composable
private fun RowScope.TroubleshootingLink(
    i18n: I18n,
    jba: JetBrainsAccountProvider,
    appScope: CoroutineScope,
    clipboard: Clipboard,
    copied: MutableState<Boolean>,
) {
    // The [icon]copy[/icon] tag refers to the InlineIcon below whose id is "copy".
    val link = i18n.tr("[link]copyLink|Copy URL[/link]\u2009[icon]copy[/icon] and open it in browser to get authorization token")
    val copyIcon = InlineIcon(
        id = "copy",
        size = 1.2.em
    ) {
        // The copy icon fades into a checkmark once the link has been copied
        Box(contentAlignment = Alignment.TopStart) {
            // The two fade conditions are opposites and both sit in the same top-start Box, so the
            // icons overlap and only one shows at a time.
            FastFadeInOut(!copied.value) {
                Icon(
                    key = GenericImageKeys.Copy,
                    modifier = it,
                    tint = CrystalPalette.Blues.secondaryAccent.current
                )
            }

            FastFadeInOut(copied.value) {
                Icon(
                    key = GenericImageKeys.Checkmark,
                    modifier = it,
                    tint = CrystalPalette.Statuses.green.current
                )
            }
        }
    }
    // The click handler is rebuilt only when jba, appScope or clipboard change.
    val onClick = remember(jba, appScope, clipboard) {
        { _: String ->
            jba.cancelLogin()
            // The earlier login is cancelled first so the copied URL belongs to this fresh
            // attempt; openInBrowser is false because the user opens it by hand.
            val loginUrl = jba.initiateLogin(openInBrowser = false)
            appScope.launch {
                copyLoginUrl(clipboard, loginUrl)
            }
            // The flag is set right away, before the launched copy finishes, and nothing here
            // resets it.
            copied.value = true
        }
    }
    TaggedText(
        text = link,
        inlineIcons = listOf(copyIcon),
        onLinkClick = onClick
    )
}
