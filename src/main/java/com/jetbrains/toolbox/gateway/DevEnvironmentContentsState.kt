/*
 * Pairs an environment's tool channel states with its file-system projects, compared by value.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.tools.model.ChannelState

data class DevEnvironmentContentsState(val tools: List<ChannelState>, val projects: List<FileSystemProject>) {
}
