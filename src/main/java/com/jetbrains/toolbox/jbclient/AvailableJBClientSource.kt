/*
 * Keeps an observable map from each tool counterpart to a one-build tool description and publishes
 * only its values as a flow. addBuild inserts or replaces an entry, retain drops entries outside a
 * given set, and getRegisteredCounterparts reads the current keys; changes go through atomic
 * state-flow updates.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.tools.provider.AvailableToolSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class AvailableJBClientSource : AvailableToolSource {
    /**
     * Keyed by counterpart, so a second addBuild for the same counterpart replaces its earlier
     * entry rather than adding another.
     */
    private val _state = MutableStateFlow<Map<ToolCounterpart, ToolWithVersions>>(emptyMap())
    override val state: Flow<Collection<ToolWithVersions>> = _state.map { it.values }

    fun addBuild(counterpart: ToolCounterpart, build: ToolBuild) {
        Logger.debug("Added $counterpart")

        _state.update {
            it + (counterpart to convert(build))
        }
    }

    fun retain(counterparts: Collection<ToolCounterpart>) {
        Logger.debug("Retaining only $counterparts")
        val retained = counterparts.toSet()

        _state.update {
            // Keep the same map when nothing has to be dropped
            if (it.keys.all { counter -> counter in retained }) {
                return@update it
            }

            // For example, keys {A, B} with counterparts [A, A] leave only A, and an empty
            // collection clears the map.
            it.filter { pair -> pair.key in retained }
        }
    }

    fun getRegisteredCounterparts(): Set<ToolCounterpart> {
        // Reads the value at call time, so later updates do not appear in the returned set.
        return _state.value.keys
    }

    /**
     * Each counterpart holds one version with one build and no patches.
     */
    private fun convert(build: ToolBuild): ToolWithVersions {
        return ToolWithVersions(
            tool = build.tool,
            versions = listOf(
                VersionWithBuilds(
                    build.version,
                    builds = listOf(build.build)
                )
            ),
            patches = emptySet()
        )
    }
}
