/*
 * Serializable per-organization flag values, where a missing flags field decodes as an empty map.
 */
package com.jetbrains.toolbox.jcp.model

import kotlinx.serialization.Serializable

@Serializable
data class OrgFlags(
  private val orgId: String,
  private val orgType: String,

  val flags: Map<String, Boolean> = emptyMap(),
)
