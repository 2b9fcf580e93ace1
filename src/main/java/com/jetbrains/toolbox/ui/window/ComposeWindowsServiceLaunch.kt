/*
 * Starts the Compose desktop application for the windows service, giving every composable under it
 * the service's coroutine scope, the database context, an action scope and the system clipboard
 * through composition locals.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.launchApplication

import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.LocalActionScope
import com.jetbrains.toolbox.ui.LocalAppCoroutineScope
import com.jetbrains.toolbox.ui.LocalSystemClipboard

import kotlinx.coroutines.CoroutineScope

import org.tinylog.kotlin.Logger

import kotlin.coroutines.CoroutineContext

fun CoroutineScope.launchWindowsApp(service: ComposeWindowsService, rhizomeContext: CoroutineContext) {
  launchApplication {
    CompositionLocalProvider(
      LocalAppCoroutineScope provides service.coroutineScope,
      LocalRhizomeContext provides rhizomeContext,
      LocalActionScope provides CoroutineScope(service.coroutineScope.coroutineContext + rhizomeContext),
      LocalSystemClipboard provides service.clipboard
    ) {
      service.appImpl()
    }
  }
  // This logs as soon as the application is launched, not when it ends.
  Logger.info("Windows service has launched")
}
