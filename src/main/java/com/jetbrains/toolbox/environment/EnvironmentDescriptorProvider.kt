/*
 * Exposes the environment's rules as a state flow. The extension checks below read its current
 * value on each call, so each answer follows the latest descriptor without collecting the flow.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.StateFlow

/** The environment's rules for this installation (what may be installed, updated, removed). */
interface EnvironmentDescriptorProvider {
  val descriptor: StateFlow<EnvironmentDescriptor>
}

fun EnvironmentDescriptorProvider.isToolInstallationAllowed(): Boolean = descriptor.value.tools.allowInstallation

fun EnvironmentDescriptorProvider.isToolUpdateAllowed(): Boolean = descriptor.value.tools.allowUpdate

fun EnvironmentDescriptorProvider.isToolUninstallationAllowed(): Boolean = descriptor.value.tools.allowUninstallation
