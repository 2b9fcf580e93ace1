/*
 * Reads the Air recent-ships JSON state file and turns each stored ship into a detected project,
 * paired with one project source for each given Air installation. scanSources returns early when
 * there are no sources or the file is missing. Otherwise it decodes the file and reads each ship's
 * string data map for locations, load time and name. One location gives a file-system project,
 * several give a workspace, and ships with no locations are dropped. Any exception is logged and
 * yields an empty set.
 */
package com.jetbrains.toolbox.project.air

import com.jetbrains.toolbox.air.core.ShipsStateData
import com.jetbrains.toolbox.air.core.airConfigDirectoryPath
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlin.time.Instant
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

@OptIn(ExperimentalSerializationApi::class)
class AirProjectScanner(private val fileSystem: FileSystem) {
    internal val localStorage = airConfigDirectoryPath() / "localStorage"
    internal val recentShips = localStorage / "recent_ships.2.json"
    /**
     * ignoreUnknownKeys lets the state file carry fields that ShipsStateData does not declare
     * without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    internal fun scanSources(sources: Collection<AirSource>): Set<DetectedProject> {
        return try {
            if (sources.isEmpty()) {
                Logger.debug("No Air available or installed, won't detect Air projects")
                return emptySet()
            }
            if (!fileSystem.exists(recentShips)) {
                Logger.debug("Can't detect Air projects, '$recentShips' doesn't exist")
                return emptySet()
            }
            Logger.info("Detecting Air projects from '$recentShips'")
            val shipsMap =
                fileSystem.source(recentShips).buffer().use { source ->
                    json.decodeFromStream<ShipsStateData>(source.inputStream())
                }
            shipsMap.ships.values.mapNotNull { info ->
                val data = info.shipState.data

                // "locations" holds a JSON-encoded list of path strings
                val locations =
                    data["locations"]
                        ?.let { Json.decodeFromString<List<String>>(it) }
                        .orEmpty()
                        .map { it.toPath() }
                // A missing lastLoadedTime falls back to DISTANT_PAST. A non-numeric value throws
                // from toLong, which the outer catch turns into an empty result for all ships.
                val lastModified =
                    data["lastLoadedTime"]?.let { Instant.fromEpochMilliseconds(it.toLong()) }
                        ?: Instant.DISTANT_PAST
                // The name falls back in order: the stored name, then the last segment of the
                // first location ("/home/u/app" gives "app"), then a label with the workspace id,
                // then a fixed label.
                val name =
                    data["name"]
                        ?: locations.firstOrNull()?.name
                        ?: data["workspaceId"]?.let { "Air Workspace $it" }
                        ?: "Air Workspace"
                // Ships without locations become null here, and mapNotNull discards them.
                if (locations.isEmpty()) {
                    null
                } else {
                    // singleOrNull is null for two or more locations. For example, ["/b", "/a"]
                    // becomes an AirWorkspace with id "/a:/b", whatever the stored order.
                    val project: CheckedOutProject =
                        locations.singleOrNull()?.let { location ->
                            FileSystemProject(
                                ProjectId(location.toString()),
                                name,
                                IconSet.EMPTY,
                                location,
                                null,
                                lastModified.toDeprecatedInstant(),
                            )
                        }
                            ?: AirWorkspace(
                                ProjectId(locations.sorted().joinToString(":")),
                                name,
                                locations.toSet(),
                                lastModified = lastModified.toDeprecatedInstant(),
                            )
                    // Every source is stamped with the ship's own load time, not a time of its
                    // own.
                    project to
                        sources
                            .map { source ->
                                val sourceLastModified = lastModified

                                // A source with a channel id is reported as installed. Otherwise
                                // it is reported as available by major version.
                                if (source.channelId != null) {
                                    InstalledToolProjectSource(
                                        sourceLastModified,
                                        WellKnownApplications.air,
                                        recentShips,
                                        source.channelId,
                                    )
                                } else {
                                    AvailableToolProjectSource(
                                        sourceLastModified,
                                        WellKnownApplications.air,
                                        recentShips,
                                        source.majorVersion,
                                    )
                                }
                            }
                            .toSet()
                }?.let { DetectedProject(it.first, it.second) }
            }
                .toSet()
        } catch (e: Exception) {
            // Catches decode, I/O and number-format failures alike, so one bad ship empties the
            // whole result.
            Logger.error(e, "Can't detect Air projects")
            emptySet()
        }
    }
}
