/*
 * One providers-list row: the provider id, its display name held as description, and an optional
 * icon.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.image.internal.Image

class ProvidersListViewState(
    val providerId: DevEnvironmentProviderId,
    val description: String,
    val icon: Image?,
)
