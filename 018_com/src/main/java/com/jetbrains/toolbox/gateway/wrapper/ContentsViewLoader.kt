/*
 * Suspends to fetch the contents view straight from the wrapper's remote environment, without
 * caching.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView

internal class ContentsViewLoader(private val wrapper: JavaPluginApiEnvironmentWrapper) {
  suspend fun load(): EnvironmentContentsView = wrapper.remoteEnvironment.getContentsView()
}
