package com.jetbrains.toolbox.platform.tools.available

import com.jetbrains.toolbox.platform.tools.ToolId
import kotlin.uuid.Uuid

/**
 * Service for obtaining information about available tools, publications, and releases.
 *
 * ## Data hierarchy
 * ```
 *   Tool (id, name, icon, category)
 *    └── Publication
 *         └── Release
 * ```
 */
public interface AvailableToolsProvider {

    /**
     * Returns all available tools.
     */
    public fun tools(): List<AvailableTool>

    /**
     * Returns the publication identified by [uuid], if such publication exists
     *
     * @param uuid Publication uuid
     * @return Publication with the given uuid
     */
    public fun publication(uuid: Uuid): AvailablePublication?

    /**
     * Returns releases for the given publication.
     *
     * @param uuid Publication uuid
     */
    public fun releases(uuid: Uuid): List<AvailableRelease>

    /**
     * Returns the release identified by [uuid], if such release exists
     *
     * @param uuid Release uuid
     */
    public fun release(uuid: Uuid): AvailableRelease?

    /**
     * Returns the latest default (non pre-release) release of the tool
     *
     * @param toolId Tool id
     *
     * @return Latest default (non pre-release) release of the tool
     */
    public fun lastDefaultRelease(toolId: ToolId): AvailableRelease?
}
