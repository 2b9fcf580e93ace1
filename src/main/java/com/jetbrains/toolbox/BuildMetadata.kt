package com.jetbrains.toolbox

import java.util.Properties
import kotlin.time.Instant

/**
 * What the build records about itself in `/build.properties`: the commit it was built from and
 * that commit's date (an ISO-8601 instant), which is the build date.
 */
class BuildMetadata(val commitHash: String, val commitDate: String) {
  companion object {
    /** Reads `/build.properties`; a missing file or a missing or blank property throws. */
    fun loadFromDisk(): BuildMetadata {
      val props = Properties()
      val stream = BuildMetadata::class.java.getResourceAsStream("/build.properties")
        ?: throw IllegalStateException("build.properties is not present")
      stream.use { props.load(it) }
      return BuildMetadata(props.required("commitHash"), props.required("commitDate"))
    }

    private fun Properties.required(property: String): String =
      getProperty(property)?.takeIf { it.isNotBlank() }
        ?: throw IllegalStateException("Property '$property' is not present in build.properties")
  }
}

val BuildMetadata.buildDate: Instant
  get() = Instant.parse(commitDate)
