/*
 * Sealed, serializable marker that the remote-environment and tool project sources extend.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@Serializable
sealed interface ProjectSource
