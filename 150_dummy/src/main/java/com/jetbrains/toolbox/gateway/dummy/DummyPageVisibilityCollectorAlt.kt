/*
 * Same as collectVisibleFlow but passes DummyPageVisibilityActionTwo, so collectLatest cancels its
 * handling of a value when a newer value arrives.
 */
package com.jetbrains.toolbox.gateway.dummy

import kotlinx.coroutines.flow.collectLatest

suspend fun DummyPage.collectVisibleFlowAlt(provider: DummyRemoteProvider): Nothing {
  visibleFlow.collectLatest(DummyPageVisibilityActionTwo(this, provider))
  error("SharedFlow never completes, this call should never return.")
}
