/*
 * Lets a Compose ApplicationScope draw the service's appImpl, passing in the coroutine context
 * this object was built with.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

import kotlin.coroutines.CoroutineContext

internal class ApplicationContent(private val service: ComposeWindowsService, private val rhizomeContext: CoroutineContext) {
  @Composable
  fun ApplicationScope.Content() {
    with(service) {
      appImpl(rhizomeContext)
    }
  }
}
