package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

/**
 * The providing source of a [Project].
 */
@Serializable
sealed interface ProjectSource
