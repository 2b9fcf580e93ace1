/*
 * Holds one depot version, listed in a DepotManifest: its uuid, depot, byte size, checksum and an
 * optional URL.
 */
package com.jetbrains.toolbox.platform.tools.available

import kotlin.uuid.Uuid

public data class DepotVersion(
    private val depotVersionId: Uuid,
    private val depot: AvailableDepot,
    private val sizeBytes: Long,
    private val checksum: String,
    private val url: String?,
)
