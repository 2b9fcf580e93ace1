/*
 * Immutable value pairing a directory's size with its last-modified and last-accessed instants.
 */
package com.jetbrains.toolbox.datamodel

public data class DirectoryInfo public constructor(
  public val size: kotlin.Long,
  public val lastModified: java.time.Instant,
  public val lastAccessed: java.time.Instant,
)
