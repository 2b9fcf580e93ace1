package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.intellij.vmoptions.VmOption

/**
 * Runs the cloud-configured VM options through each [CustomVmOptionHandlingStrategy] in turn, so
 * every strategy sees the settings the previous ones left.
 */
class EnterpriseVmOptionsPreprocessor(
  private val customVmOptionHandlingStrategies: List<CustomVmOptionHandlingStrategy>,
) {
  fun process(
    settings: List<EnterpriseSetting>,
    vmOptions: List<VmOption>,
    enterpriseVmOptions: List<VmOption>,
  ): List<EnterpriseSetting> =
    customVmOptionHandlingStrategies.fold(settings) { current, strategy ->
      strategy.process(current, vmOptions, enterpriseVmOptions)
    }
}
