package com.jetbrains.app.daemon.shared

/**
 * True when this process runs a development build of the daemon stack: the environment sets
 * `JETBRAINSD_SNAPSHOT` to `true` or `1`.
 */
fun isSnapshotEnvironment(): Boolean =
  System.getenv("JETBRAINSD_SNAPSHOT")?.lowercase() in setOf("true", "1")
