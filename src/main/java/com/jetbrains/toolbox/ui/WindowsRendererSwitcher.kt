/*
 * At construction, launches a coroutine that lists the machine's video controllers and tests every
 * renderer rule against each one, running a rule's settings change when it matches. The one rule
 * switches the internal graphics API to OpenGL when it is Default or Direct3D and an Intel
 * controller's driver version lies in a fixed range.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.win32.VideoController
import com.jetbrains.toolbox.win32.allAvailableVideoControllers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

// TBX-15013
class WindowsRendererSwitcher(
  private val settingsManager: SettingsManager,
  coroutineScope: CoroutineScope,
) {

  /**
   * Driver versions are compared as strings, so "32.0.101.6555" falls inside the range.
   */
  private val rules: List<Rule> = listOf(
    Rule(
      name = "TBX-15013: Switching Direct3D renderer to OpenGL for Intel 32.0.101.6554-6557 drivers",
      match = { controller ->
        val internalSettings = settingsManager.settings.value.internal
        val currentApi = internalSettings.graphicsApi
        val d3dApi = listOf(GraphicsApi.Default, GraphicsApi.Direct3D)
        val mightBeD3D = d3dApi.contains(currentApi)
        mightBeD3D && controller.name.contains("Intel") && controller.driverVersion >= "32.0.101.6554" && controller.driverVersion <= "32.0.101.6557"
      },
      apply = {
        settingsManager.updateInternalSettings { it.copy(graphicsApi = GraphicsApi.OpenGL) }
      }
    )
  )

  init {
    // The rules run in the supplied scope, so they may finish after construction returns.
    coroutineScope.launch {
      applyRules()
    }
  }

  fun applyRules() {
    val gpus = allAvailableVideoControllers()
    Logger.info("GPUs: $gpus")
    // Each rule is tested against each GPU, so a rule's apply can run once per matching
    // controller.
    rules.forEach { rule ->
      gpus.forEach { controller ->
        if (rule.match(controller)) {
          Logger.info("Applying rule '${rule.name}'. Matched GPU: $controller")
          rule.apply()
        }
      }
    }
  }

  class Rule(
    val name: String,
    val match: (VideoController) -> Boolean,
    val apply: () -> Unit
  )

}
