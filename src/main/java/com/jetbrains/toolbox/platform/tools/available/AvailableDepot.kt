/*
 * Immutable value holding a depot's UUID, name, optional package type, integer mount order and
 * directory-stripping flag.
 */
package com.jetbrains.toolbox.platform.tools.available

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
data class AvailableDepot(
    val depotId: Uuid,
    val name: String,
    val packageType: String?,
    val mountOrder: Int,
    val stripDirectories: Boolean
)
