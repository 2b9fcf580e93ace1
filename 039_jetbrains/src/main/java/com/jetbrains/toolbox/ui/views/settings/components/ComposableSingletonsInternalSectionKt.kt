/*
 * Holds ready-made composable lambdas for an internal settings section: captions, toggle labels,
 * descriptions and diagnostic links. Each value is typed with the receiver scope (RowScope,
 * ColumnScope, AnimatedVisibilityScope) or the Modifier parameter that its slot expects, so it can
 * be passed straight into that slot. Most are fixed text. A few read composition locals such as
 * the content color, the app coroutine scope or the window descriptor while composing. The links
 * run diagnostic actions when clicked.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.internal.Diagnostics
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.navigation.NavigateToKitchenSink
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

object ComposableSingletonsInternalSectionKt {
  val internalLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Internal") }
  val pluginsSourceLabel: @Composable (RowScope.() -> Unit) = { Label(text = "Plugins source:") }
  val toolFeedSourceLabel: @Composable (RowScope.() -> Unit) = { Label(text = "Tool feed source:") }
  /**
   * The color is read from LocalContentColor at composition time, so the text follows whatever
   * content color the surrounding component provides.
   */
  val distributedFeedText: @Composable (() -> Unit) = { Text(text = "Remote feed that is distributed for end users", color = LocalContentColor.current) }
  val productionText: @Composable (() -> Unit) = { Text(text = "Production") }
  val testingFeedText: @Composable (() -> Unit) = { Text(text = "Remote feed that is used for testing purposes", color = LocalContentColor.current) }
  val stagingText: @Composable (() -> Unit) = { Text(text = "Staging") }
  val fileText: @Composable (() -> Unit) = { Text(text = "File") }
  val urlText: @Composable (() -> Unit) = { Text(text = "URL") }
  /**
   * The Modifier is passed in by the caller and applied to the Text, so the toggle that hosts this
   * caption decides its layout.
   */
  val devcontainersToggleText: @Composable ((Modifier) -> Unit) = { modifier ->
    Text(text = "Enable devcontainers integration", modifier = modifier)
  }
  val gatewayRequiredText: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "Requires Gateway integration")
  }
  val mcpHubToggleText: @Composable ((Modifier) -> Unit) = { modifier ->
    Text(text = "Enable MCP hub", modifier = modifier)
  }
  val mcpDescriptionText: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "Connect Toolbox to configured servers as an MCP client and allow other applications to connect to Toolbox as an MCP server")
  }
  val connectIjLabel: @Composable (RowScope.() -> Unit) = { Text(text = "Connect IJ to Toolbox MCP") }
  val kitchenSinkToggleText: @Composable ((Modifier) -> Unit) = { modifier ->
    Text(text = "Enable MCP kitchen sink", modifier = modifier)
  }
  val internalMcpDescriptionText: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "Enables internal MCP screen for debugging purposes")
  }
  val freezeDetectionText: @Composable ((Modifier) -> Unit) = { modifier ->
    Text(text = "Detect UI freezes", modifier = modifier)
  }
  /**
   * The yellow status color is resolved through the theme palette on each composition, which marks
   * this text as a warning.
   */
  val cpuUsageWarningText: @Composable (ColumnScope.() -> Unit) = {
    Text(text = "Leads to increased CPU usage", color = CrystalPalette.Statuses.yellowText.current)
  }
  /**
   * The shortcut text comes from NavigateToKitchenSink's string form, so the message follows
   * whatever that value renders as.
   */
  val kitchenSinkShortcutText: @Composable (ColumnScope.() -> Unit) = {
    SecondaryText(text = "Use the ${NavigateToKitchenSink} shortcut for quick access to the screen")
  }
  /**
   * The coroutine scope is captured during composition because the click callback is not
   * composable and cannot read composition locals itself.
   */
  val throwExceptionLink: @Composable (RowScope.() -> Unit) = {
    val appCs = LocalAppCoroutineScope.current
    Link(text = "Throw Exception") {
      // The launch returns at once, so the exception surfaces inside the app scope's coroutine
      // rather than in the click handler.
      appCs.launch {
        throwException()
      }
    }
  }
  /**
   * The function reference is only invoked on click. Composing the row does not touch the heap.
   */
  val fillMemoryWarning: @Composable (RowScope.() -> Unit) = {
    Icon(key = GenericImageKeys.Warning, tint = CrystalPalette.Statuses.yellow.current)
    Spacer(modifier = Modifier.width(1.unit))
    Link(text = "Fill all the memory and die", onClick = Diagnostics::fillHeapWithZeros)
  }
  /**
   * The flag starts false, so the first composition renders the link normally. Clicking sets it to
   * true, which schedules a recomposition, and the throw then happens during composition itself.
   */
  val throwInComposeLink: @Composable (RowScope.() -> Unit) = {
    var throwFromCompose by remember { mutableStateOf(false) }

    if (throwFromCompose) throw Exception("Hello! I'm from @Composable.")

    Link(text = "Throw Exception inside Compose", onClick = { throwFromCompose = true })
  }
  /**
   * The window descriptor is read during composition so the non-composable click lambda can close
   * it later.
   */
  val closeWindowLink: @Composable (RowScope.() -> Unit) = {
    val window = LocalWindowDescriptor.current
    Link(text = "Close window and run GC") {
      window.close()
      // runBlocking holds the thread that handled the click until runGarbageCollection returns.
      // This runs after the window has already been closed.
      runBlocking {
        runGarbageCollection()
      }
    }
  }
  /**
   * The AnimatedVisibilityScope receiver means this lambda fits only where AnimatedVisibility
   * content is expected.
   */
  val statisticsDisabledText: @Composable (AnimatedVisibilityScope.() -> Unit) = {
    SecondaryText(text = "Sending of statistics is disabled")
  }
}
