/*
 * Groups serializable project sources into a sealed family whose implementations must share this
 * module and package.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@Serializable
sealed interface HostedProjectSource : ProjectSource
