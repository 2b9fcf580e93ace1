/*
 * Immutable request to open a course, carrying its ids, allowed tool types, minimum tool and
 * plugin builds, plugin channel and session.
 */
package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.educational.progress.SessionId
import com.jetbrains.toolbox.feed.ApplicationType

data class OpenCourseRequest(
	val courseId: String,
	val source: String,
	val compatibleToolIds: List<ApplicationType>,
	val minToolVersion: BuildNumber,
	val minPluginVersion: BuildNumber,
	val pluginChannel: String,
	val sessionId: SessionId
)
