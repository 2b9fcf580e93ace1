/*
 * Checks that both the File-based copyRecursively and the okio FileSystem one replace a file
 * already in the target with the source's content.
 */
package com.jetbrains.toolbox.common.io

import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class CopyTest {
  @Test
  fun `a copy completes over the partial copy an earlier attempt left`() {
    val source = Files.createTempDirectory("src")
    source.resolve("bin").createDirectories()
    source.resolve("bin/a.txt").writeText("new")
    val target = Files.createTempDirectory("dst")
    target.resolve("bin").createDirectories()
    // The target already holds bin/a.txt with other content, as an interrupted copy would leave
    // it.
    target.resolve("bin/a.txt").writeText("partial")

    copyRecursively(source.toFile(), target.toFile())

    // The source's content must win over the leftover file.
    assertEquals("new", target.resolve("bin/a.txt").readText())
  }

  @Test
  fun `a file system copy completes over the partial copy an earlier attempt left`() {
    val source = Files.createTempDirectory("src")
    source.resolve("bin").createDirectories()
    source.resolve("bin/a.txt").writeText("new")
    val target = Files.createTempDirectory("dst")
    target.resolve("bin").createDirectories()
    target.resolve("bin/a.txt").writeText("partial")

    // Same setup as the test above, run through the okio extension on FileSystem.SYSTEM.
    FileSystem.SYSTEM.copyRecursively(source.toOkioPath(), target.toOkioPath())

    assertEquals("new", target.resolve("bin/a.txt").readText())
  }
}
