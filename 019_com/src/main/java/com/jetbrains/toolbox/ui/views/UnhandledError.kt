/*
 * Renders the error screen shown after an unhandled failure and offers both a restart and ways to
 * report the problem. UnhandledError collects the build number, OS name and version, CPU
 * architecture and log file path, and builds an issue URL from the stack trace. It lays these out
 * in an IslandView, using ListItem for the bulleted rows. The restart button sets a local flag
 * before calling onRestart, so the button fades into a "Restarting..." label.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Button
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.os.systemInfo.CpuArch
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.layout.views.IslandView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import kotlinx.coroutines.launch

import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun UnhandledError(stackTrace: String, onRestart: () -> Unit) {

    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    val osIntegrationManager = LocalOsIntegration.current
    // Collected as state so the reload explanation below appears or disappears when the
    // navigator's allowNavigation flag changes.
    val navigator by LocalNavigator.current.current.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // The stack trace reaches the user only through this URL: it is neither displayed nor copied
    // to the clipboard.
    val youTrackUrl = generateReportIssueUrl("Unhandled error", stackTrace)
    val moreInfo =
        "${Build.buildNumber.value}, ${Os.currentNameAndVersion}, ${CpuArch.current.archName}"
    val logFile = osIntegrationManager.getLogFile().toString()

    IslandView(
        title = ViewTitle(trl("Toolbox App Ran Into a Problem")),
        subTitle = if (navigator.allowNavigation) {
            {
                Text(LocalI18n.current.trl("Toolbox App will be reloaded, all tabs will be closed, but they can be recreated after the refresh completes."))
            }
        } else null,
        restartButton = {
            var restarting by remember { mutableStateOf(false) }
            Box(contentAlignment = Alignment.TopStart, modifier = Modifier.heightIn(3.unit)) {
                // Both fades overlap at the top start of the Box, and its minimum height of 3
                // units keeps the layout from collapsing while they swap.
                FastFadeInOut(restarting) { Text(i18n.trl("Restarting...")) }
                FastFadeInOut(!restarting) {
                    Button(
                        onClick = {
                            restarting = true
                            onRestart()
                        }
                    ) {
                        Text(i18n.trl("Restart Now"))
                    }
                }
            }
        }
    ) {
        ScrollableColumn(contentPadding = PaddingValues(2.5.unit)) {
            Text(
                i18n.trl(
                    "Create a ticket in YouTrack and attach the following log and error stack trace in the Details section."
                )
            )
            ListItem { Text("${i18n.trl("Log:")} $logFile") }
            ListItem { Text(moreInfo) }
            Spacer(modifier = Modifier.heightIn(2.unit))
            OutlinedButton(onClick = {
                uriHandler.openUri(youTrackUrl)
            }) { Text(i18n.trl("Create a Ticket")) }
            Spacer(modifier = Modifier.heightIn(1.unit))
            OutlinedButton(onClick = {
                coroutineScope.launch {
                    // Launched in the composition's scope, so the copy is cancelled if this view
                    // leaves composition. The copied text is the log path, a newline, then the
                    // build and system line.
                    osIntegrationManager.copyToClipboard("$logFile\n$moreInfo")
                }
            }) { Text(i18n.trl("Copy Bug Report")) }
        }
    }
}

@Composable
private fun ListItem(content: @Composable () -> Unit) {
    HorizontalZebra(
        0.75.unit,
        Modifier.padding(start = 0.75.unit)
    ) {
        // Baseline alignment keeps the bullet level with the first text line of the content beside
        // it.
        Text("•", modifier = Modifier.alignByBaseline())
        alignedByBaseline { content() }
    }
}
