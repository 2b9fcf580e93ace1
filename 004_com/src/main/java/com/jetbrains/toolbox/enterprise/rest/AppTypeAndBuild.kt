/*
 * Serializable record naming a tool by application type and build; the optional version and IDE
 * mode, null by default, also count in equality.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

@Serializable
data class AppTypeAndBuild(
    val appType: ApplicationType,
    val build: BuildNumber,
    val fullVersion: String? = null,
    val ideMode: EnterpriseIdeMode? = null,
)
