/*
 * Serializable payload holding one optional IDE restriction, null meaning none.
 */
package com.jetbrains.toolbox.enterprise.comms

import kotlinx.serialization.Serializable

@Serializable
data class IdeRestrictionDto(
  val restriction: IdeRestriction? = null,
)
