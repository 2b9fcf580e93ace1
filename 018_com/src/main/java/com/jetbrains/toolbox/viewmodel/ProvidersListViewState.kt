/*
 * Carries one providers-list row: id, name as description, optional icon, and a private
 * environment id set only for single-environment providers.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.tools.image.ImageData

class ProvidersListViewState(
  val providerId: DevEnvironmentProviderId,
  val description: String,
  val icon: ImageData?,
  private val singleEnvironmentId: DevEnvironmentId?
)
