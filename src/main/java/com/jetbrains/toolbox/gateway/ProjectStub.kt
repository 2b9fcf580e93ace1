package com.jetbrains.toolbox.gateway

/**
 * A project an environment hint suggests before the environment exists (written from its callers: the
 * provider view model looks its IDE up by product code and build number, the SSH hints register idePath).
 */
data class ProjectStub(
    val name: String,
    val description: String,
    val projectPath: String,
    val productCode: String,
    val buildNumber: String,
    val idePath: String?,
)
