/*
 * Renders the body of an unhandled-error message inside a column. It shows reporting instructions
 * with a YouTrack link, then a clickable log file entry, then the version and OS line with a copy
 * button. All texts and handlers come from constructor values, and only the automatic-submission
 * setting is read from the composition. Content can only be called from within a ColumnScope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.style.TextDecoration

import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * Composable for displaying the content of an "Unhandled Error".
 */
class UnhandledErrorContent(
    private val i18n: I18n,
    private val youTrackUrl: String,
    private val uriHandler: UriHandler,
    private val logFile: String,
    private val scope: CoroutineScope,
    private val osIntegrationManager: OSIntegrationManager,
    private val versionAndOs: String
) {
    @Composable
    fun ColumnScope.Content() {
        val settingsManager = LocalSettingsManager.current
        // The automatic-submission flag is read on each composition of Content and decides which
        // introduction text is shown below.
        val selfSettings = settingsManager.settings.value
        val submitExceptionsAutomatically = selfSettings.advanced.submitExceptionsAutomatically
        // The {{youTrackUrl}} placeholder is filled by i18n.tr from the pair passed with the
        // template, and the text after the bar becomes the visible link label.
        val template = "An error report will be automatically generated and sent for further investigation.\n" +
                "\n" +
                "To track the issue, you can also report it in [url]{{youTrackUrl}}|YouTrack[/url]. Please provide the following:"

        // With automatic submission on, the text says a report is already sent and YouTrack is
        // optional; with it off, the user is asked to file the issue. Both texts fill the same
        // placeholder, and a clicked URL goes to uriHandler.
        TaggedText(
            text = if (submitExceptionsAutomatically) i18n.tr(
                template,
                "youTrackUrl" to youTrackUrl
            ) else i18n.tr(
                "To report the problem, file an issue in [url]{{youTrackUrl}}|YouTrack[/url]. Please provide the following:",
                "youTrackUrl" to youTrackUrl
            ),
            onLinkWasClicked = { uriHandler.openUri(it) }
        )

        Spacer(Modifier.height(0.5.unit))

        ListItem {
            Row(verticalAlignment = Alignment.Top) {
                // The path sits in a [link] tag instead of [url], and the click handler below
                // ignores the clicked value and opens the log through osIntegrationManager.
                val logFileString = i18n.tr("log: [link]{{logFile}}[/link]", "logFile" to logFile)
                TaggedText(
                    text = logFileString,
                    baseStyle = LocalTextStyle.current.copy(color = LocalContentColor.current, textDecoration = TextDecoration.Underline),
                    onLinkWasClicked = { scope.launch { osIntegrationManager.openLogFile() } }
                )
            }
        }
        Spacer(Modifier.height(0.5.unit))
        ListItem {
            HorizontalZebra(0.5.unit) {
                val s = i18n.tr("version and OS: {{versionAndOs}}", "versionAndOs" to versionAndOs)
                Text(
                    text = s,
                    modifier = Modifier.alignByBaseline()
                )
                alignedByBaseline {
                    // The clipboard gets the raw versionAndOs value, not the translated label
                    // shown beside it.
                    CopyToClipboardButton(
                        versionAndOs, clipboardContentDescription = i18n.tr("Copy app version and OS to clipboard")
                    )
                }
            }
        }
    }
}
