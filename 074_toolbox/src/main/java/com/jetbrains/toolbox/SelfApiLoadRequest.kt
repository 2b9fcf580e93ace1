/*
 * Handles a load request by calling the host's load; the Unit argument is unused.
 */
package com.jetbrains.toolbox

internal suspend fun ApiHost.selfApiLoadRequest(
    request: Unit,
) {
    load()
}
