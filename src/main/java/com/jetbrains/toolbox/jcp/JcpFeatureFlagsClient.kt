package com.jetbrains.toolbox.jcp

import com.jetbrains.toolbox.jcp.model.JcpFlagsResult

/**
 * Fetches feature flags associated with the user's organizations.
 */
interface JcpFeatureFlagsClient {

    /**
     * Fetches the flags named in [flagNames] from [backendUrl].
     *
     * Returns a [JcpFlagsResult.Success] with a list of
     * [OrgFlags][com.jetbrains.toolbox.jcp.model.OrgFlags], each carrying a flags map keyed by
     * flag name, or a [JcpFlagsResult.Failure] with the
     * [Reason][com.jetbrains.toolbox.jcp.model.JcpFlagsResult.Failure.Reason] of the failure.
     */
    suspend fun fetchFlags(backendUrl: String, flagNames: List<String>): JcpFlagsResult
}
