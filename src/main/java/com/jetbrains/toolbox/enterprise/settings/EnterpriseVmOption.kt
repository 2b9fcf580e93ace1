package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

/**
 * A VM option the server sets, and how: [option] holds the option line.
 */
@Serializable
data class EnterpriseVmOption(
  val option: EnterpriseSetting,
  val provisionMode: ProvisionMode = ProvisionMode.UNKNOWN,
)

/**
 * Whether a VM option is added or removed, once (the user may undo it) or for good.
 */
@Serializable
enum class ProvisionMode {
  ADD_ONCE,
  ADD_PERMANENTLY,
  REMOVE_ONCE,
  REMOVE_PERMANENTLY,
  UNKNOWN;

  val isAddOperation: Boolean get() = this == ADD_ONCE || this == ADD_PERMANENTLY

  val isRemoveOperation: Boolean get() = this == REMOVE_ONCE || this == REMOVE_PERMANENTLY
}
