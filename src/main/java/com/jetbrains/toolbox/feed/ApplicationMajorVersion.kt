package com.jetbrains.toolbox.feed

/**
 * The major version (release line) of a feed item. The feed model's class of the older data model is
 * the same thing: versions compare and equal by their order alone.
 */
typealias ApplicationMajorVersion = com.jetbrains.toolbox.datamodel.ApplicationMajorVersion

/**
 * The major version above every real one, for feed items that name none.
 */
val maxApplicationMajorVersion: ApplicationMajorVersion = ApplicationMajorVersion.MAX

fun ApplicationMajorVersion?.orMax(): ApplicationMajorVersion = this ?: maxApplicationMajorVersion
