/*
 * Defines composable lambdas for an internal settings section, each kept in a property so callers
 * can pass it as slot content. The receiver type of each lambda (row, column, animated-visibility
 * or none) decides where it can be placed. Most entries only render fixed text. The rest read
 * composition locals (shortcut resolver, app coroutine scope, window descriptor) or call
 * Diagnostics to trigger crashes, memory exhaustion or window closing. The only mutable state is
 * the flag local to throwInComposeLink.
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

@Suppress("MagicNumber")
internal object InternalSectionKt {
    val collapsibleSectionTitle: @Composable RowScope.() -> Unit = { Text(text = "Internal") }

    val pluginsSourceLabel: @Composable RowScope.() -> Unit = { Label(text = "Plugins source:") }

    val toolFeedSourceLabel: @Composable RowScope.() -> Unit = { Label(text = "Tool feed source:") }

    /**
     * The colour is read from LocalContentColor at composition time, so the description follows
     * whatever content colour the surrounding container provides.
     */
    val remoteFeedDescription: @Composable () -> Unit = {
        Text("Remote feed that is distributed for end users", color = LocalContentColor.current)
    }

    val productionText: @Composable () -> Unit = { Text("Production") }

    val remoteTestFeedDescription: @Composable () -> Unit = {
        Text("Remote feed that is used for testing purposes", color = LocalContentColor.current)
    }

    val stagingText: @Composable () -> Unit = { Text("Staging") }

    val fileText: @Composable () -> Unit = { Text("File") }

    val urlText: @Composable () -> Unit = { Text("URL") }

    val enableMcpHubText: @Composable (Modifier) -> Unit = { textModifier ->
        Text("Enable MCP hub", modifier = textModifier)
    }

    val mcpClientDescription: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Connect Toolbox to configured servers as an MCP client and allow other applications " +
                    "to connect to Toolbox as an MCP server"
        )
    }

    val connectIjText: @Composable RowScope.() -> Unit = { Text("Connect IJ to Toolbox MCP") }

    val enableMcpKitchenSinkText: @Composable (Modifier) -> Unit = { textModifier ->
        Text("Enable MCP kitchen sink", modifier = textModifier)
    }

    val internalMcpDescription: @Composable ColumnScope.() -> Unit = {
        Text(text = "Enables internal MCP screen for debugging purposes")
    }

    val detectUiFreezesText: @Composable (Modifier) -> Unit = { modifier ->
        Text(text = "Detect UI freezes", modifier = modifier)
    }

    /**
     * The yellow status text colour marks this line as a caution next to the UI-freeze toggle.
     */
    val cpuUsageWarning: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "Leads to increased CPU usage",
            color = CrystalPalette.Statuses.yellowText.current,
        )
    }

    /**
     * Only the first direct hotkey bound to navigateToKitchenSink is used. With no binding, the
     * hint reads "Use the ? shortcut for quick access to the screen".
     */
    val kitchenSinkShortcutHint: @Composable ColumnScope.() -> Unit = {
        val shortcutResolver = LocalDirectShortcutResolver.current
        val kitchenSinkHotkey = shortcutResolver.allDirectHotkeys(UIActions.navigateToKitchenSink).firstOrNull()
        val shortcutHint = kitchenSinkHotkey?.format() ?: "?"
        SecondaryText(text = "Use the $shortcutHint shortcut for quick access to the screen")
    }

    @Suppress("TooGenericExceptionThrown")
    val throwExceptionLink: @Composable RowScope.() -> Unit = {
        val appCs = LocalAppCoroutineScope.current
        Link(text = "Throw Exception", onClick = remember(appCs) {
            { appCs.launch { throw Exception("Exception from coroutine") } }
        })
    }

    /**
     * The yellow warning icon and a one-unit spacer sit before the link. The click handler is a
     * direct reference to Diagnostics.fillHeapWithZeros.
     */
    val fillHeapLink: @Composable RowScope.() -> Unit = {
        Icon(GenericImageKeys.Warning, tint = CrystalPalette.Statuses.yellow.current)
        HSpacer(1.unit)
        Link("Fill all the memory and die", onClick = Diagnostics::fillHeapWithZeros)
    }

    @Suppress("TooGenericExceptionThrown")
    val throwInComposeLink: @Composable RowScope.() -> Unit = {
        var throwFromCompose by remember { mutableStateOf(false) }
        if (throwFromCompose) {
            throw Exception("Hello! I'm from @Composable.")
        }
        Link(text = "Throw Exception inside Compose", onClick = {
            throwFromCompose = true
        })
    }

    @Suppress("ExplicitGarbageCollectionCall")
    val closeWindowGcLink: @Composable RowScope.() -> Unit = {
        val window = LocalWindowDescriptor.current
        Link(text = "Close window and run GC", onClick = remember(window) {
            {
                // The window is closed before collection is requested. runBlocking makes the
                // clicking thread wait until System.gc returns.
                window.close()
                runBlocking { System.gc() }
            }
        })
    }

    /**
     * The AnimatedVisibilityScope receiver limits this text to AnimatedVisibility content, where
     * it can animate in and out.
     */
    val statisticsDisabledText: @Composable AnimatedVisibilityScope.() -> Unit = {
        SecondaryText(text = "Sending of statistics is disabled")
    }
}
