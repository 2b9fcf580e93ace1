/*
 * Lays out an extracted tree with one top folder and a loose file beside it and calls
 * stripDirectories with depth 1. The folder's contents must move up one level, the loose file must
 * stay where it is, and the emptied folder must be gone.
 */
package com.jetbrains.toolbox.packageextractor

import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class StripDirectoriesTest {
  @Test
  fun `a top-level file stays in place while the root directory is stripped`() {
    val destination = Files.createTempDirectory("extracted")
    destination.resolve("tool-1.0/bin").createDirectories()
    destination.resolve("tool-1.0/bin/run.sh").writeText("run")
    destination.resolve("readme.txt").writeText("readme")

    FileSystem.SYSTEM.stripDirectories(destination.toOkioPath(), 1)

    assertEquals("run", destination.resolve("bin/run.sh").readText())
    assertEquals("readme", destination.resolve("readme.txt").readText())
    assertFalse(destination.resolve("tool-1.0").exists())
  }
}
