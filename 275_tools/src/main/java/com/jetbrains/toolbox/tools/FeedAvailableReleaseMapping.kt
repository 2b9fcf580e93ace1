package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.Build
import com.jetbrains.toolbox.feed.ToolVersion
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.available.AvailableDepot
import com.jetbrains.toolbox.platform.tools.available.AvailableRelease
import com.jetbrains.toolbox.platform.tools.available.DepotManifest
import com.jetbrains.toolbox.platform.tools.available.DepotVersion
import kotlin.uuid.Uuid
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant

/**
 * Maps a feed [Build] of a tool to a domain [AvailableRelease]. The depot versions are instances of [AvailableDepot] which includes not
 * only information about a remote distribution which needs to be downloaded but also local information (i.e. whether to strip
 * directories of the content) needed for processing the downloaded content.
 */
@OptIn(kotlin.uuid.ExperimentalUuidApi::class, kotlin.time.ExperimentalTime::class)
fun feedRelease(
  toolId: ToolId,
  publicationId: Uuid,
  version: ToolVersion,
  build: Build,
): AvailableRelease {
  val buildNumber = build.number.value
  val feedDepots = build.distributions
    // Distributions sharing the same download URL are reduced to a single depot version
    .distinctBy { platformDistribution -> platformDistribution.downloadUrl }
  // Manifest and release UUIDs are both derived from the tool id and build number. Each depot
  // takes only its first checksum, or an empty string when it has none.
  val manifest = DepotManifest(
    uuid = feedManifestUuid(toolId = toolId.value, buildNumber = buildNumber),
    depotVersions = feedDepots.map { feedDepot ->
      DepotVersion(
        uuid = feedDepotVersionUuid(downloadUrl = feedDepot.downloadUrl),
        depot = AvailableDepot(
          uuid = feedDepotUuid(downloadUrl = feedDepot.downloadUrl),
          name = "${feedDepot.platform.os.name}-${feedDepot.type.name}",
          productType = feedDepot.type.name,
          minimalBuild = 0,
          shouldStripDirectories = feedDepot.stripDirectories > 0
        ),
        size = feedDepot.downloadSize,
        checksum = feedDepot.checksums.firstOrNull()?.value ?: "",
        downloadUrl = feedDepot.downloadUrl
      )
    }
  )
  // The channel is identified by the tool id, quality name and major version name. A missing
  // release time stays null; otherwise it is read as UTC.
  return AvailableRelease(
    uuid = feedReleaseUuid(toolId = toolId.value, buildNumber = buildNumber),
    toolId = toolId,
    toolPageId = publicationId,
    channelId = feedStreamUuid(
      toolId = toolId.value,
      quality = version.quality.name,
      majorVersion = version.majorVersion.name,
    ),
    build = build.number,
    releasedAt = build.released?.toInstant(TimeZone.UTC),
    version = version.name,
    eap = null,
    depotsManifests = listOf(manifest)
  )
}
