package com.jetbrains.toolbox

/**
 * A remote environment as UI events name it: its provider's id and the environment's id within
 * that provider (gateway.utils maps it to and from DevEnvironmentId).
 */
data class UIDevEnvironmentId(val providerId: String, val environmentId: String)
