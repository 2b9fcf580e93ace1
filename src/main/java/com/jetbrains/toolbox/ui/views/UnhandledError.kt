/*
 * Shows the screen for an unhandled error: a titled island with report instructions, the log file
 * location and the version/OS string, plus a restart button in the footer. The stack trace is
 * never displayed; it only feeds the issue-report URL that the instructions link to. The subtitle
 * appears only when the navigator's current screen allows navigation. Once the user presses
 * restart, a loader replaces the button.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextDecoration

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.ThemeColor

/**
 * stackTrace is used only to build the report link. onRestart runs synchronously inside the footer
 * button's click handler, right after the loader flag is set.
 */
@Composable
fun UnhandledError(
    stackTrace: String,
    onRestart: () -> Unit,
) {
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    val osIntegrationManager = LocalOsIntegration.current
    // This is collected from the navigator's current-screen state, so a change of screen
    // recomposes this view and can add or remove the subtitle.
    val screen by LocalNavigator.current.current.collectAsState()
    // The log link's click handler launches openLogFile in this scope; coroutines started here are
    // cancelled when the view leaves composition.
    val scope = rememberCoroutineScope()

    // The URL includes the full stack trace and is rebuilt on every recomposition.
    val youTrackUrl = generateReportIssueUrl("Unhandled error", stackTrace)
    // Joined as "<build>, <OS name and version>, <arch>"; the same string is shown below and
    // copied by the button.
    val versionAndOs = Build.buildNumber.value + ", " + Os.currentNameAndVersion + ", " + CpuArch.current.archName
    // The path is shown as link text, but clicking it goes through the OS integration manager
    // rather than the URI handler.
    val logFile = osIntegrationManager.logFile.toString()

    IslandView(
        viewTitle = ViewTitle(trl("Toolbox App Ran Into a Problem")),
        subtitle = if (screen.allowNavigation) { { Subtitle() } } else { null },
        footerContent = {
            Box(modifier = Modifier.heightIn(min = 3.unit)) {
                // Remembered inside the buttons slot, so the flag survives recomposition but
                // starts false again if this view leaves composition.
                var restartIsInProgress by remember { mutableStateOf(false) }
                FastFadeInOut(visible = restartIsInProgress) {
                    Loader { Text(i18n.tr("Restarting…")) }
                }
                FastFadeInOut(visible = !restartIsInProgress) {
                    Button(i18n.tr("Restart Toolbox App"), primary = true) {
                        // The flag is set before onRestart so the loader takes the button's place;
                        // nothing resets it, so the loader stays shown if onRestart returns.
                        restartIsInProgress = true
                        onRestart()
                    }
                }
            }
        },
    ) {
        ScrollableColumn(
            contentPadding = PaddingValues(2.5.unit),
        ) {
            val submitExceptionsAutomatically = run {
                // Decides which report message is shown; both variants link to the same issue URL.
                LocalSettingsManager.current.settings.value.advanced.submitExceptionsAutomatically
            }
            // Both messages fill the {{youTrackUrl}} placeholder from the named pair. The enabled
            // setting only adds the sentence about automatic sending in front of the shared
            // instructions.
            val text = if (submitExceptionsAutomatically) {
                i18n.tr("An error report will be automatically generated and sent for further investigation.\n\nTo track the issue, you can also report it in [url]{{youTrackUrl}}|YouTrack[/url]. Please provide the following:", "youTrackUrl" to youTrackUrl)
            } else {
                i18n.tr("To report the problem, file an issue in [url]{{youTrackUrl}}|YouTrack[/url]. Please provide the following:", "youTrackUrl" to youTrackUrl)
            }
            TaggedText(
                text,
                onLinkClick = uriHandler::openUri,
            )

            Spacer(Modifier.height(.5.unit))

            ListItem {
                Row {
                    // Links in this row use the surrounding text color, underlined
                    val linkColor = ThemeColor(LocalContentColor.current)
                    val linkStyle = LocalLinkStyle.current.copy(linkColor, linkColor, TextDecoration.Underline)
                    // The override is scoped to the log link only; the YouTrack link above keeps
                    // the default link style.
                    CompositionLocalProvider(LocalLinkStyle provides linkStyle) {
                        TaggedText(
                            i18n.tr("log: [link]{{logFile}}[/link]", "logFile" to logFile),
                            onLinkClick = { scope.launch { osIntegrationManager.openLogFile() } },
                        )
                    }
                }
            }

            Spacer(Modifier.height(.5.unit))

            ListItem {
                // The label and the copy button share a text baseline, with half a unit between
                // them.
                HorizontalZebra(gap = 0.5.unit) {
                    Text(i18n.tr("version and OS: {{versionAndOs}}", "versionAndOs" to versionAndOs), modifier = Modifier.alignByBaseline())
                    alignedByBaseline {
                        // The clipboard receives only the raw versionAndOs string, without the
                        // translated "version and OS:" prefix shown beside it.
                        CopyToClipboardButton(versionAndOs, i18n.tr("Copy app version and OS to clipboard"))
                    }
                }
            }
        }
    }
}

@Composable
private fun Subtitle() {
    // This reads the i18n instance from the composition local itself because it takes no
    // parameters.
    Text(LocalI18n.current.tr("Toolbox App will be reloaded, all tabs will be closed, but they can be recreated after the refresh completes."))
}
