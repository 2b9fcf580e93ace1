/*
 * Renders the statistics switch label as a TextWithContextHelp. Its first icon opens a popup of
 * translated explanatory text with a link, and any icons the caller passes follow it. Link clicks
 * in that text are opened through Compose's LocalUriHandler.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.ContextHelpIcon
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TextWithContextHelp

/**
 * Label of the anonymous statistics switch: its text, a help icon explaining what is sent, then
 * the caller's [contextHelpIcons] (e.g. the lock of a restricted value).
 */
@Composable
fun AllowStatsContextHelp(modifier: Modifier = Modifier, contextHelpIcons: List<ContextHelpIcon> = emptyList()) {
    // Both locals are read during composition, before the help lambda that later uses the
    // translator and the URI handler.
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // The built-in help icon always comes first and the caller's icons are appended with +, so an
    // empty list leaves only the help icon.
    TextWithContextHelp(
        i18n.tr("Send anonymous usage statistics to JetBrains"),
        icons = listOf(
            ContextHelpIcon(GenericImageKeys.ContextHelp, i18n.tr("More on sending the anonymous usage statistics to JetBrains")) {
                TaggedText(
                    text = i18n.tr("We would like to request your permission to send anonymous feature usage statistics. This data does not contain any personal information and is collected by JetBrains solely for internal use. For additional information, please see our [url]https://www.jetbrains.com/company/privacy.html|privacy policy[/url]."),
                    onLinkClick = uriHandler::openUri,
                )
            }
        ) + contextHelpIcons,
        modifier = modifier,
    )
}
