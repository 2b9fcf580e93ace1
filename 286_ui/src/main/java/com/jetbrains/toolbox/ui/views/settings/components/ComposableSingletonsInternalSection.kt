/*
 * Holds the composable lambdas that a settings section titled "Internal" renders. They cover fixed
 * titles and labels for feed-source choices and MCP toggles, plus several debugging links. Each
 * lambda is built once as a property of a single object, so callers get the same instance on every
 * composition. Several read composition locals such as content color, shortcut resolver, app
 * coroutine scope and window descriptor when they run, so they must be invoked inside a
 * composition that provides them. The receiver type (RowScope, ColumnScope,
 * AnimatedVisibilityScope) decides which layout slot each lambda fits. None of them reads its
 * receiver.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.desktop.hotkeys.format
import com.jetbrains.toolbox.internal.Diagnostics
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.actions.LocalDirectShortcutResolver
import com.jetbrains.toolbox.ui.actions.UIActions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

internal object ComposableSingletonsInternalSectionKt {
    val collapsibleSectionTitle: @Composable @Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
        Text("Internal")
    }
    val pluginsSourceLabel: @Composable @Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
        Label("Plugins source:")
    }
    val toolFeedSourceLabel: @Composable @Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
        Label("Tool feed source:")
    }
    val remoteFeedDescription: @Composable @Suppress("UNUSED_PARAMETER") () -> Unit = {
        Text("Remote feed that is distributed for end users", color = LocalContentColor.current)
    }
    val productionLabel: @Composable @Suppress("UNUSED_PARAMETER") () -> Unit = {
        Text("Production")
    }
    val testingFeedDescription: @Composable @Suppress("UNUSED_PARAMETER") () -> Unit = {
        Text("Remote feed that is used for testing purposes", color = LocalContentColor.current)
    }
    val stagingLabel: @Composable @Suppress("UNUSED_PARAMETER") () -> Unit = {
        Text("Staging")
    }
    val fileLabel: @Composable @Suppress("UNUSED_PARAMETER") () -> Unit = {
        Text("File")
    }
    val urlLabel: @Composable @Suppress("UNUSED_PARAMETER") () -> Unit = {
        Text("URL")
    }
    /**
     * The caller supplies the Modifier, and it is passed straight to Text. This lets the enclosing
     * toggle row control the text's size and placement.
     */
    val enableMcpHubText: @Composable @Suppress("UNUSED_PARAMETER") (Modifier) -> Unit = { textModifier ->
        Text("Enable MCP hub", textModifier)
    }
    val mcpClientDescription: @Composable @Suppress("UNUSED_PARAMETER") ColumnScope.() -> Unit = {
        Text("Connect Toolbox to configured servers as an MCP client and allow other applications to connect to Toolbox as an MCP server")
    }
    val connectIjLabel: @Composable @Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
        Text("Connect IJ to Toolbox MCP")
    }
    val enableKitchenSinkText: @Composable @Suppress("UNUSED_PARAMETER") (Modifier) -> Unit = { textModifier ->
        Text("Enable MCP kitchen sink", textModifier)
    }
    val internalMcpScreenDescription: @Composable @Suppress("UNUSED_PARAMETER") ColumnScope.() -> Unit = {
        Text("Enables internal MCP screen for debugging purposes")
    }
    val detectFreezesText: @Composable @Suppress("UNUSED_PARAMETER") (Modifier) -> Unit = { modifier ->
        Text("Detect UI freezes", modifier)
    }
    /**
     * The warning color is looked up from the status palette at composition time, so it follows
     * the active theme.
     */
    val cpuUsageWarning: @Composable @Suppress("UNUSED_PARAMETER") ColumnScope.() -> Unit = {
        Text("Leads to increased CPU usage", color = CrystalPalette.Statuses.yellowText.current)
    }
    /**
     * The resolver can return several hotkeys for the action, and only the first is shown. With
     * two bindings, the second never appears in the text.
     */
    val kitchenSinkShortcutText: @Composable @Suppress("UNUSED_PARAMETER") ColumnScope.() -> Unit = {
        val resolver = LocalDirectShortcutResolver.current
        val kitchenSinkHotkey = resolver.allDirectHotkeys(UIActions.navigateToKitchenSink).firstOrNull()
        // Falls back to "?" when no hotkey is bound to the kitchen sink action
        SecondaryText("Use the ${kitchenSinkHotkey?.format() ?: "?"} shortcut for quick access to the screen")
    }
    /**
     * The coroutine scope is captured during composition, so the click handler only launches work
     * and does not throw itself.
     */
    val throwExceptionLink: @Composable @Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
        val appCs = LocalAppCoroutineScope.current
        Link("Throw Exception") {
            appCs.launch {
                // The exception is raised inside a coroutine on the app scope. It goes through
                // that scope's coroutine exception handling rather than the click handler's
                // caller.
                throw Exception()
            }
        }
    }
    val fillMemoryLink: @Composable @Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
        Icon(GenericImageKeys.Warning, tint = CrystalPalette.Statuses.yellow.current)
        HSpacer(1.unit)
        Link("Fill all the memory and die") {
            // This runs synchronously inside the click handler, so the handler returns only after
            // the call does.
            Diagnostics.fillHeapWithZeros()
        }
    }
    /**
     * The flag must be remembered. A fresh mutableStateOf(false) on each composition would reset
     * it, and the throw below would never be reached.
     */
    val throwInComposeLink: @Composable @Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
        var throwFromCompose by remember { mutableStateOf(false) }
        // Throws during recomposition once the link has been clicked
        if (throwFromCompose) {
            throw Exception("Hello! I'm from @Composable.")
        }
        Link("Throw Exception inside Compose") {
            // Setting the state schedules a recomposition of this lambda, and that recomposition
            // throws above.
            throwFromCompose = true
        }
    }
    val closeWindowLink: @Composable @Suppress("UNUSED_PARAMETER") RowScope.() -> Unit = {
        val window = LocalWindowDescriptor.current
        Link("Close window and run GC") {
            // The window is closed first, and only then is the collection requested. The click
            // handler does not return until both steps finish.
            window.close()
            runBlocking {
                System.gc()
            }
        }
    }
    /**
     * The AnimatedVisibilityScope receiver means this text can only be placed as the content of an
     * AnimatedVisibility block.
     */
    val statisticsDisabledText: @Composable @Suppress("UNUSED_PARAMETER") AnimatedVisibilityScope.() -> Unit = {
        SecondaryText("Sending of statistics is disabled")
    }
}
