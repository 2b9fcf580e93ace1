/*
 * Collects visibleFlow with collectLatest using DummyPageVisibilityActionOne; if collection ever
 * ends, error() throws, so it never returns.
 */
package com.jetbrains.toolbox.gateway.dummy

import kotlinx.coroutines.flow.collectLatest

suspend fun DummyPage.collectVisibleFlow(provider: DummyRemoteProvider): Nothing {
  visibleFlow.collectLatest(DummyPageVisibilityActionOne(this, provider))
  error("SharedFlow never completes, this call should never return.")
}
