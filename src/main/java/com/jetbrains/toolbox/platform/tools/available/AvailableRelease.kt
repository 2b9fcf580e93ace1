/*
 * Immutable value describing a tool release: its release, publication and stream UUIDs, build
 * number, optional ship time, marketing version and icon, plus its depot manifests.
 */
package com.jetbrains.toolbox.platform.tools.available

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)
data class AvailableRelease(
    val releaseId: Uuid,
    val toolId: ToolId,
    val publicationId: Uuid,
    val streamId: Uuid,
    val buildNumber: BuildNumber,
    val shippedAt: Instant?,
    val marketingVersion: String?,
    val icon: Image.IdImage?,
    val depotManifests: List<DepotManifest>,
) : Comparable<AvailableRelease> {
    /**
     * Ordering looks only at buildNumber, so sorting ranks releases by build alone, while
     * data-class equals compares every field; two releases can compare as 0 yet be unequal.
     */
    override fun compareTo(other: AvailableRelease): Int = buildNumber.compareTo(other.buildNumber)
}
