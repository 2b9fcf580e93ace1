/*
 * Wraps EnterpriseHooks for serialization, decoding to EnterpriseHooks.EMPTY when the hooks key is
 * absent.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.toolbox.enterprise.EnterpriseHooks
import kotlinx.serialization.Serializable

@Serializable
internal data class EnterpriseHooksSlice(
  val hooks: EnterpriseHooks = EnterpriseHooks.EMPTY,
)
