package com.jetbrains.toolbox.platform.tools.available

import com.jetbrains.toolbox.platform.tools.ToolId
import kotlin.uuid.Uuid

/**
 * Accepts updated metadata from a backend client.
 */
public interface AvailableToolsProviderContributor {
    /**
     * Contributes a collection of available tools.
     *
     * @param tools List of tool descriptors
     */
    public fun contributeCatalog(tools: List<AvailableTool>)

    /**
     * Contributes a list of publications associated with a specified tool.
     *
     * @param toolId Unique identifier of the tool
     * @param publications List of publications available for the specified tool
     */
    public fun contributePublications(toolId: ToolId, publications: List<AvailablePublication>)

    /**
     * Contributes a collection of releases associated with a specific publication.
     *
     * @param uuid Unique identifier of the publication
     * @param releases List of releases within the specified publication
     */
    public fun contributeReleases(uuid: Uuid, releases: List<AvailableRelease>)

    /**
     * Contributes detailed information about a specific tool.
     *
     * @param details Container with tool details
     * @see AvailableToolDetails
     */
    public fun contributeToolDetails(details: AvailableToolDetails)

    /**
     * Contributes metadata describing a specific tool.
     *
     * @param metadata Container with tool metadata
     * @see AvailableToolMetadata
     */
    public fun contributeToolMetadata(metadata: AvailableToolMetadata)

    /**
     * Contributes detailed information about a specific release.
     *
     * @param details Container with release details
     * @see AvailableReleaseDetails
     */
    public fun contributeReleaseDetails(details: AvailableReleaseDetails)
}
