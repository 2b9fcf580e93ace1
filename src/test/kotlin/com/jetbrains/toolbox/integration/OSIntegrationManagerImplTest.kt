package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.Sink

class OSIntegrationManagerImplTest {
  @Test
  fun `a profile whose rewrite fails is restored and not reported as updated`() {
    // Each run gets its own temporary directory, so the profile starts with exactly "old\n".
    val profile = Files.createTempDirectory("profile").resolve(".profile").toOkioPath()
    FileSystem.SYSTEM.write(profile) { writeUtf8("old\n") }
    val failingWrites = object : ForwardingFileSystem(FileSystem.SYSTEM) {
      // Only sink is overridden, so reading the profile and its metadata still reach the real
      // disk.
      override fun sink(file: Path, mustCreate: Boolean): Sink = throw IOException("disk full")
    }
    val manager = object : OSIntegrationManagerImpl() {
      override val fileSystem: FileSystem = failingWrites
      override val commandLine: CommandLine get() = TODO()
      override val coroutineScope: CoroutineScope get() = TODO()
      override val logFile: Path get() = TODO()
      override val processRunner: ProcessRunner get() = TODO()
      override val fileManagerName: String get() = TODO()
      override fun install(installTarget: Path?) { TODO() }
      override fun uninstall() { TODO() }
      override fun ensureOSIntegration(autostart: Boolean, startMenuShortcut: Boolean) { TODO() }
      override fun ensureAutorun(autostart: Boolean) { TODO() }
      override fun ensureStartMenuShortcut(startMenuShortcut: Boolean) { TODO() }
      override fun unsafeOpenPath(path: Path) { TODO() }
      override fun openSystemProxySettings() { TODO() }
      override fun profileFiles() = listOf(profile)
    }

    // false means the manager does not report the profile as updated.
    assertFalse(manager.addLocationToPath("/opt/tools/bin".toPath()))
    // The profile must still hold its original text after the failed rewrite.
    assertEquals("old\n", FileSystem.SYSTEM.read(profile) { readUtf8() })
  }
}
