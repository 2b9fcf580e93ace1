/*
 * Checks that EnterpriseConfigManagerImpl picks the admin-level config while admin.json exists.
 * Once that file is deleted and a DELETE event for it arrives, the manager must switch to
 * user.json. The test emits events into a watcher's flow itself. watchConfigFilesForChanges is
 * called before the emit, and the manager works on a Default-dispatcher scope, so the new config
 * is awaited with a timeout.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.io.SystemFilePermissions
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

class EnterpriseConfigManagerImplTest {
  private val directory = Files.createTempDirectory("toolbox-enterprise-config").toOkioPath()

  private class Watcher : FileSystemWatcher {
    // replay = 1 keeps the last event, so a collector that starts after the emit still receives
    // it.
    override val events = MutableSharedFlow<FileSystemWatcher.Event>(replay = 1)
    override fun addWatchRoot(path: Path) {}
    override fun watch(vararg paths: Path) {}
    override fun stopWatching(vararg paths: Path) {}
  }

  /**
   * Writes a minimal machine config holding the given server URL.
   */
  private fun writeConfig(path: Path, url: String) =
    FileSystem.SYSTEM.write(path) { writeUtf8("""{"tbeServerUrl": "$url", "companyName": "Example"}""") }

  @Test
  fun `removing the admin config falls back to the user config`() = runBlocking {
    val admin = directory / "admin.json"
    val user = directory / "user.json"
    writeConfig(admin, "https://admin.example.test")
    writeConfig(user, "https://user.example.test")
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val manager = EnterpriseConfigManagerImpl(EnterpriseMachineConfigStorage(admin, user, FileSystem.SYSTEM, SystemFilePermissions), scope)
      assertEquals(true, manager.config.value?.isAdminLevel)
      val watcher = Watcher()
      manager.watchConfigFilesForChanges(watcher)

      // The file is gone before the event is sent, so a reload can only find the user config.
      FileSystem.SYSTEM.delete(admin)
      watcher.events.emit(FileSystemWatcher.Event(FileSystemWatcher.EventType.DELETE, admin))

      // Waits for the first config that is not admin-level; the timeout turns a missed reload into
      // a failure instead of a hang.
      val config = withTimeout(10.seconds) { manager.config.first { it?.isAdminLevel != true } }
      assertEquals("https://user.example.test", config?.machineConfig?.tbeServerUrl)
    } finally {
      scope.cancel()
    }
  }
}
