/*
 * Finds Fleet projects by reading Fleet's recent_ships.2.json file in its localStorage config
 * folder. Each ship's data map becomes a project: a FileSystemProject for one location, a
 * FleetWorkspace for several, and nothing when there are no locations. Every project gets one
 * source per FleetSource passed in. A source counts as installed when it has a channelId and as
 * available otherwise. Any exception during the scan is logged, and the result is then an empty
 * set.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.air.core.ShipsStateData
import com.jetbrains.toolbox.fleet.core.fleetConfigDirectoryPath
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.project.ProjectId
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okio.FileSystem
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class FleetProjectScanner(
    private val fileSystem: FileSystem,
) {
    /**
     * Both paths are resolved once, when the object is built, from fleetConfigDirectoryPath.
     */
    internal val localStorage = fleetConfigDirectoryPath().resolve("localStorage")
    internal val recentShips = localStorage.resolve("recent_ships.2.json")

    /**
     * Unknown keys are ignored so that extra fields in the file don't break decoding. The
     * locations list below is parsed with the default Json, not this instance.
     */
    private val json = Json { ignoreUnknownKeys = true }

    internal fun scanSources(sources: Collection<FleetSource>): Set<DetectedProject> {
        try {
            if(sources.isEmpty()) {
                Logger.debug("No Fleet available or installed, won't detect Fleet projects")
                return emptySet()
            }

            if (!fileSystem.exists(recentShips)) {
                Logger.debug("Can't detect Fleet projects, '$recentShips' doesn't exist")
                return emptySet()
            }

            Logger.info("Detecting Fleet projects from '$recentShips'")
            // The whole file is decoded at once. Only the values of the ships map are used, so the
            // map keys play no part.
            return fileSystem.read(recentShips) {
                json.decodeFromStream<ShipsStateData>(this.inputStream())
            }.ships
                .values
                .mapNotNull {
                    with (it.shipState.data) {
                        // Locations are stored as a JSON array inside a string value. A missing
                        // value gives an empty list. A value that is not a String throws, and the
                        // outer catch then empties the whole result.
                        val locations = (this["locations"] as String?)
                            ?.let { Json.decodeFromString<List<String>>(it) }.orEmpty()
                            .map { it.toPath() }

                        // The time is epoch milliseconds stored as a string, and DISTANT_PAST is
                        // used when it is missing. A string that isn't numeric throws in toLong,
                        // so the whole scan returns empty.
                        val lastModified =
                            (this["lastLoadedTime"] as String?)?.toLong()?.let(Instant.Companion::fromEpochMilliseconds)
                                ?: Instant.DISTANT_PAST

                        // The name falls back in order. For example, with no name and locations
                        // ["/a/b"], it becomes "b". With no locations but a workspaceId of w1, it
                        // becomes "Fleet Workspace w1".
                        val name = (this["name"] as String?)
                            ?: locations.firstOrNull()?.name
                            ?: (this["workspaceId"] as String?)?.let { "Fleet Workspace $it" }
                            ?: "Fleet Workspace"

                        // Entries without locations become null, and mapNotNull drops them.
                        if (locations.isEmpty()) {
                            null
                        } else {
                            val singleLocation = locations.singleOrNull()
                            val project = if (singleLocation != null) {
                                FileSystemProject(
                                    id = ProjectId(singleLocation.toString()),
                                    name = name,
                                    icons = IconSet.EMPTY,
                                    location = singleLocation,
                                    vcsRepository = null,
                                    lastAccessedTimestamp = lastModified
                                )
                            } else {
                                // The paths are sorted before joining, so the same set of folders
                                // in any order gives the same id. For example, /b and /a give
                                // "/a:/b".
                                FleetWorkspace(
                                    id = ProjectId(locations.sorted().joinToString(":")),
                                    name = name,
                                    locations = locations.toSet(),
                                    lastAccessedTimestamp = lastModified
                                )
                            }

                            DetectedProject(
                                project = project,
                                sources = sources.map {
                                    // Every source shares the project's timestamp and points at
                                    // recentShips. The only difference is whether it carries a
                                    // channel id or a minimum version.
                                    if (it.channelId != null) {
                                        InstalledToolProjectSource(
                                            timestamp = lastModified,
                                            toolId = WellKnownApplications.fleet,
                                            path = recentShips,
                                            installedToolChannelId = it.channelId
                                        )
                                    } else {
                                        AvailableToolProjectSource(
                                            timestamp = lastModified,
                                            toolId = WellKnownApplications.fleet,
                                            path = recentShips,
                                            minVersion = it.majorVersion
                                        )
                                    }
                                }.toSet()
                            )
                        }
                    }
                }.toSet()
        } catch (e: Exception) {
            // Catching Exception here covers read, decode, cast and number errors alike.
            Logger.error(e, "Can't detect Fleet projects")
            return emptySet()
        }
    }
}
