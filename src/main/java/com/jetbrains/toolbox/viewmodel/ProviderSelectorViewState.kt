/*
 * Immutable display data for one provider entry: its id, name, optional icon, and update and
 * bundled flags.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.tools.image.ImageData

data class ProviderSelectorViewState(
    val id: DevEnvironmentProviderId,
    val name: String,
    val icon: ImageData?,
    val updateAvailable: Boolean,
    val isBundled: Boolean
)
