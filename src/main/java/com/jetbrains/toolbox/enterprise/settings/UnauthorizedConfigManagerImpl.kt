/*
 * Keeps a stored unauthorized configuration in step with the enterprise server URL and exposes it
 * as a state flow. On creation it watches that URL: an absent URL resets the stored entity, while
 * a present one is fetched, written inside a change block and re-fetched after each refresh
 * interval. The state flow reads back whatever entity that loop last wrote.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.rhizome.rhizomeStateFlow
import fleet.kernel.change
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class UnauthorizedConfigManagerImpl(
    private val provider: UnauthorizedConfigProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    coroutineScope: CoroutineScope,
    private val refreshInterval: Duration = DEFAULT_REFRESH_INTERVAL
) : UnauthorizedConfigManager {

    override val state: StateFlow<UnauthorizedConfigState?> =
        rhizomeStateFlow(coroutineScope) {
            // Null when no entity is stored.
            UnauthorizedConfigEntity.singleOrNull()?.snapshot()
        }

    init {
        coroutineScope.launch {
            // Only distinct URLs pass, so other config changes don't restart the loop;
            // collectLatest cancels the running loop, including its delay, when a new URL arrives.
            enterpriseConfigManager.config
                .map { it?.machineConfig?.tbeServerUrl }
                .distinctUntilChanged()
                .collectLatest { serverUrl ->
                    if (serverUrl == null) {
                        change { UnauthorizedConfigEntity.reset(this) }
                    } else {
                        // Re-fetch periodically until the server URL changes and cancels this block
                        while (true) {
                            val unauthorizedConfigDto = provider.fetch(serverUrl)
                            // A null provider result still stores a default-constructed config
                            // instead of keeping the previous one.
                            val unauthorizedConfig = unauthorizedConfigDto
                                ?.let { UnauthorizedConfig(it.disableBlockingAuthorization) }
                                ?: UnauthorizedConfig()
                            change {
                                UnauthorizedConfigEntity.set(this, serverUrl, unauthorizedConfig)
                            }
                            delay(refreshInterval)
                        }
                    }
                }
        }
    }

    private companion object {
        /**
         * Used when no interval is passed, as the wait between fetches.
         */
        private val DEFAULT_REFRESH_INTERVAL = 30.toDuration(DurationUnit.MINUTES)
    }
}
