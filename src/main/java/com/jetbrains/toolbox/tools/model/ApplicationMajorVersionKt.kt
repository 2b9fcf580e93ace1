package com.jetbrains.toolbox.tools.model

// Represents maximum possible major version
val MaxApplicationMajorVersion = ApplicationMajorVersion("", Int.MAX_VALUE)

/**
 * Copies name and order across, the reverse of ApplicationMajorVersion.toFeedType.
 */
fun com.jetbrains.toolbox.feed.ApplicationMajorVersion.toToolsType() = ApplicationMajorVersion(name, order)
