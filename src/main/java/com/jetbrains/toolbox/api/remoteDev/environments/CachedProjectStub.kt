/*
 * Gives every property except path a null or false default, and makes beforeProjectOpened a no-op.
 * CachedProject overrides all of these.
 */
package com.jetbrains.toolbox.api.remoteDev.environments

import org.jetbrains.annotations.ApiStatus

/**
 * Defines a cached project for Toolbox.
 */
@ApiStatus.NonExtendable
@ApiStatus.ScheduledForRemoval
@Deprecated("Don't inherit - use CachedProject")
interface CachedProjectStub {
    val path: String
    val name: String?
        get() = null
    val location: String?
        get() = null
    val configuration: String?
        get() = null
    val ideHint: String?
        get() = null
    val deleted: Boolean
        get() = false

    @ApiStatus.Internal
    suspend fun beforeProjectOpened() {}
}
