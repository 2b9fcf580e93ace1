package com.jetbrains.toolbox.platform.plugins

import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Publishes the active [PluginPreventionPolicy] as a [StateFlow].
 *
 * The policy comes from the DB-backed [PluginPreventer] registry, observed
 * through a Rete query: each [PluginPreventer] maps to a
 * [PluginPreventionPolicy] via [PluginPreventer.toPolicy], and all of them are
 * combined via [aggregatedPluginPreventionPolicy].
 *
 * The given [PluginPreventionSource]s are awaited in [awaitInitialized] before
 * the policy is read.
 *
 * Currently supports:
 * - prevention of remote development plugins (see [PluginPreventer.preventsRemoteDevelopmentPlugins])
 * - prevention of third-party plugins (see [PluginPreventer.preventsThirdPartyPlugins])
 */
class PluginPreventionPolicyProvider(
  scope: CoroutineScope,
  private val sources: List<PluginPreventionSource>,
) {
  // Aggregated policy of all PluginPreventer entities, emitted only on change.
  private val policyFlow: Flow<PluginPreventionPolicy> = query { aggregatedPluginPreventionPolicy() }
    .asValuesFlow()
    .distinctUntilChanged()

  /**
   * Publishes the active [PluginPreventionPolicy], recomputed whenever the
   * DB-backed registry changes.
   */
  val policy: StateFlow<PluginPreventionPolicy> = policyFlow
    .stateIn(scope, SharingStarted.Eagerly, PluginPreventionPolicy.None)

  /**
   * Awaits [PluginPreventionSource.awaitInitialized] on every source, then
   * returns the first observed DB policy.
   */
  suspend fun awaitInitialized(): PluginPreventionPolicy {
    // Sources are awaited one after another in list order; an empty list goes straight to reading
    // the policy.
    for (source in sources) source.awaitInitialized()
    // This reads the query flow afresh instead of policy, whose value stays at the placeholder
    // None until the query first emits, so callers get the database state after every source has
    // finished initialising.
    return policyFlow.first()
  }
}
