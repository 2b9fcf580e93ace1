/*
 * Holds one node of a serializable tree, with its timing, status, visibility flags, label and
 * nested child nodes.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class NodeInfo(
    val name: String,
    val kind: Message,
    val startTime: Long,
    val endTime: Long,
    val duration: Long,
    val status: ProgressMode,
    val enabled: Boolean,
    val hidden: Boolean,
    val label: String,
    val children: List<NodeInfo>
) : ConfigReader()
