/*
 * Drives VmOptionsManagerImpl against a real .vmoptions file in a temporary folder: a file is
 * written the way an installed IDE has it, read through createProvider, changed through edit with
 * a lowest allowed heap, and read back from disk. Each test writes its own file and cleanUp
 * deletes the whole root afterwards.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

/**
 * The .vmoptions file of an installed IDE, read, changed and written back through the manager the
 * way the tool settings page does it: a new heap size, the Toolbox launcher property, and the
 * tool's default heap as the lowest allowed.
 */
class VmOptionsSettingsTest {
  private val fileSystem = FileSystem.SYSTEM
  private val root: Path = Files.createTempDirectory("vmoptions-test").toOkioPath()
  private val configDirectory = root / "config" / "IntelliJIdea"
  private val vmOptionsFile = configDirectory / "idea64.vmoptions"
  /**
   * The validator gets the same file system and a ports folder inside the temporary root.
   */
  private val manager = VmOptionsManagerImpl(fileSystem, VmOptionsValidator(fileSystem, root / "ports"))

  @AfterTest
  fun cleanUp() {
    // Removes the root made for this test instance, including a directory left at the file's path.
    fileSystem.deleteRecursively(root)
  }

  private fun writeInstalledIdeOptions() {
    fileSystem.createDirectories(configDirectory)
    // Lines are joined with "\n" and the last has no newline after it.
    fileSystem.write(vmOptionsFile) {
      writeUtf8(
        listOf(
          "# custom options",
          "-Xms128m",
          "-Xmx750m",
          "-XX:+UseG1GC",
          "-Dsun.io.useCanonCaches=false",
        ).joinToString("\n")
      )
    }
  }

  private fun writtenLines(): List<String> = fileSystem.read(vmOptionsFile) { readUtf8() }.lines()

  @Test
  fun `the heap size set on the settings page is written back into the vmoptions file`() = runBlocking<Unit> {
    writeInstalledIdeOptions()

    // A fresh read of the file as written, before any edit.
    val read = manager.createProvider(vmOptionsFile)
    assertEquals("750m", read.xmx?.value)
    assertEquals("false", read.getSystemProperty("sun.io.useCanonCaches")?.value)

    val defaultXmx = VmOption.createXmxOption("512m")
    // edit applies the block, checks the result against the rules with defaultXmx as the lowest
    // heap, writes the file and returns the new options.
    val written = manager.edit(vmOptionsFile, VmOptionsManager.ValidationRules(defaultXmx)) {
      applyVmOption(VmOption.createXmxOption("2048m"))
      setSystemProperty("ide.managed.by.toolbox", "/opt/toolbox/bin/toolbox")
    }

    assertEquals("2048m", written.xmx?.value)
    val lines = writtenLines()
    // The comment and every unrelated option keep their places, the heap is replaced where it
    // stood and the new property goes after them; lines past the sixth are not pinned.
    assertEquals(
      listOf("# custom options", "-Xms128m", "-Xmx2048m", "-XX:+UseG1GC", "-Dsun.io.useCanonCaches=false", "-Dide.managed.by.toolbox=/opt/toolbox/bin/toolbox"),
      lines.take(6),
    )
    // The new heap replaces the old line and adds no second one.
    assertEquals(1, lines.count { it.startsWith("-Xmx") })
    // edit also adds the notification token property, though the block never set it.
    assertNotNull(manager.createProvider(vmOptionsFile).getSystemProperty("toolbox.notification.token"))
  }

  @Test
  fun `a heap size below the tool's default is raised to the default`() = runBlocking<Unit> {
    writeInstalledIdeOptions()

    // The requested 512m is below the 1024m default, so the rule raises it.
    manager.edit(vmOptionsFile, VmOptionsManager.ValidationRules(VmOption.createXmxOption("1024m"))) {
      applyVmOption(VmOption.createXmxOption("512m"))
    }

    assertEquals("1024m", manager.createProvider(vmOptionsFile).xmx?.value)
    // The raised value is the only heap line written.
    assertEquals(listOf("-Xmx1024m"), writtenLines().filter { it.startsWith("-Xmx") })
  }

  @Test
  fun `an existing vmoptions file that can't be read is left in place rather than overwritten`() = runBlocking<Unit> {
    // A directory at the file's path exists but can't be read as a file, even as root.
    fileSystem.createDirectories(vmOptionsFile)

    // The test expects edit to return without throwing on a path it cannot read.
    manager.edit(vmOptionsFile, VmOptionsManager.ValidationRules(VmOption.createXmxOption("512m"))) {
      applyVmOption(VmOption.createXmxOption("2048m"))
    }

    // Still a directory: edit did not replace it with a new file.
    assertTrue(fileSystem.metadata(vmOptionsFile).isDirectory)
  }
}
