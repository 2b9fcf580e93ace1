package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.window.launchApplication

import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.ui.localActionScope
import com.jetbrains.toolbox.ui.localAppCoroutineScope
import com.jetbrains.toolbox.ui.localSystemClipboard

import kotlinx.coroutines.CoroutineScope

import org.tinylog.kotlin.Logger

import kotlin.coroutines.CoroutineContext

fun CoroutineScope.launchWindowsApp(service: ComposeWindowsService, rhizomeContext: CoroutineContext) {
  launchApplication {
    // The action scope merges the service scope's context with the Rhizome context, so work
    // launched from UI actions carries both.
    CompositionLocalProvider(
      localAppCoroutineScope provides service.coroutineScope,
      LocalRhizomeContext provides rhizomeContext,
      localActionScope provides CoroutineScope(service.coroutineScope.coroutineContext + rhizomeContext),
      localSystemClipboard provides service.clipboard
    ) {
      service.appImpl()
    }
  }
  // Logged right after launchApplication returns, which does not wait for windows to appear.
  Logger.info("Windows service has launched")
}
