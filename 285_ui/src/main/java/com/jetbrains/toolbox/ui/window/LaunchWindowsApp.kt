/*
 * Starts a Compose application in the receiver scope and renders the service's app content under
 * composition locals for the service scope, the rhizome context, an action scope and the
 * clipboard.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.launchApplication

import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalSystemClipboard

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

import org.tinylog.kotlin.Logger

internal fun CoroutineScope.launchWindowsApp(service: ComposeWindowsService, rhizomeContext: CoroutineContext) {
  launchApplication {
    CompositionLocalProvider(
      LocalAppCoroutineScope provides service.coroutineScope,
      LocalRhizomeContext provides rhizomeContext,
      LocalActionScope provides CoroutineScope(service.coroutineScope.coroutineContext + rhizomeContext),
      LocalSystemClipboard provides service.clipboard,
      content = { service.appImpl() }
    )
  }
  // This runs right after the launch is started, not once a window is shown.
  Logger.info("Windows service has launched")
}
