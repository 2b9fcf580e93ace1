/*
 * Launches a coroutine that tracks the set of installed plugin ids and, whenever ids vanish
 * between emissions while the gateway flag is true, switches their disabled widget sections back
 * on inside one kernel change.
 */
package com.jetbrains.toolbox.platform.plugins.ui.widget

import com.jetbrains.toolbox.platform.plugins.PluginEntity
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.state.WidgetSectionStateEntity
import fleet.kernel.change
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import org.tinylog.kotlin.Logger

/**
 * Watches installed plugins: when a plugin disappears while [gatewayEnabled] is true, re-enables its
 * widget section if it was disabled.
 */
internal fun CoroutineScope.resetManualDisableOnUninstall(gatewayEnabled: Flow<Boolean>) {
  launch(CoroutineName("widget-reset-manual-disable-on-uninstall")) {
    val installedPluginIds = asValuesFlow(query { PluginEntity.all().map { it.pluginId }.toSet() })
    // Starting empty means the first emission finds no removals and only seeds the baseline.
    var previous = emptySet<String>()
    installedPluginIds.combine(gatewayEnabled) { ids, enabled -> ids to enabled }.collect { (ids, enabled) ->
      val removed = previous - ids
      // The baseline advances even while the flag is false, so removals seen then are dropped
      // rather than replayed; for example, {a,b} then {a} while false, then true with {a}, gives
      // no removals.
      previous = ids
      if (!enabled || removed.isEmpty()) return@collect
      change {
        removed.forEach { pluginId ->
          val section = WidgetSectionStateEntity.find(SectionId(pluginId)) ?: return@forEach
          // Sections that are missing or already enabled are left untouched.
          if (section.enabled) return@forEach
          Logger.debug("Plugin $pluginId uninstalled, re-enabling its widget section")
          with(section) { setEnabled(true) }
        }
      }
    }
  }
}
