/*
 * Serializable platform entry whose only field, os, holds a RemoteOs value.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class ToolPlatform(val os: RemoteOs)
