package com.jetbrains.toolbox.platform.tools.available

import kotlin.uuid.Uuid

/**
 * Manifest of a depot for the specified tool version.
 */
public data class DepotManifest(
    private val depotManifestId: Uuid,
    private val depotVersions: List<DepotVersion>,
)
