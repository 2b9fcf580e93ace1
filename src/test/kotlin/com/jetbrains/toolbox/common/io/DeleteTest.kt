/*
 * Checks that forceDeleteRecursively on the system okio file system removes a whole directory
 * tree, including nested folders and their files. The call must report true, and the root itself
 * must no longer exist afterwards.
 */
package com.jetbrains.toolbox.common.io

import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class DeleteTest {
  @Test
  fun `a tool directory is removed with everything in it`() {
    val root = Files.createTempDirectory("tool")
    root.resolve("bin/lib").createDirectories()
    root.resolve("bin/lib/a.jar").writeText("a")
    root.resolve("product-info.json").writeText("{}")

    assertTrue(FileSystem.SYSTEM.forceDeleteRecursively(root.toOkioPath()))
    assertFalse(root.exists())
  }
}
