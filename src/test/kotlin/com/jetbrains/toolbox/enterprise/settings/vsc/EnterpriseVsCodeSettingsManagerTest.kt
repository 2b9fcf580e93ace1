/*
 * Checks that VS Code settings whose write failed are applied on a later call. Disk redirects
 * every absolute path into a temporary directory and can make every sink throw. The manager's
 * already-applied cache starts empty. The first applySettings runs while writes fail, the second
 * while they work. The setting must then be readable through the locator.
 */
package com.jetbrains.toolbox.enterprise.settings.vsc

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.VscSetting
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.vscode.enterprise.configuration.SettingEntry
import java.io.IOException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.Sink

class EnterpriseVsCodeSettingsManagerTest {
  private val directory = Files.createTempDirectory("toolbox-vscode-settings").toOkioPath()

  /** Keeps every file under [directory]; writes fail while [failWrites] is set. */
  private inner class Disk : ForwardingFileSystem(FileSystem.SYSTEM) {
    var failWrites = false
    // Absolute paths go under directory with leading slashes and backslashes dropped and colons
    // replaced by underscores, so "/a/b.json" becomes "<directory>/a/b.json" and "C:\x" becomes
    // "<directory>/C_\x". Relative paths pass through.
    override fun onPathParameter(path: Path, functionName: String, parameterName: String): Path =
      if (path.isAbsolute) "$directory/${path.toString().trimStart('/', '\\').replace(':', '_')}".toPath() else path
    // Only sink is made to fail; reads still go to the real file system.
    override fun sink(file: Path, mustCreate: Boolean): Sink =
      if (failWrites) throw IOException("disk full") else super.sink(file, mustCreate)
  }

  @Test
  fun `settings whose write failed are written on the next run`() {
    val disk = Disk()
    // Empty at start, so no setting counts as applied yet.
    val cache = object : CacheManager<List<SettingEntry>> { override val cache = MutableStateFlow(emptyList<SettingEntry>()) }
    val manager = EnterpriseVsCodeSettingsManager(EnterpriseAlreadyAppliedVsCodeSettingsCache(cache))
    val locator = EnterpriseVsCodeSettingsLocator(OS.Type.Linux, WellKnownApplications.vsCode, disk)
    val config = ToolV2(
      toolId = WellKnownApplications.vsCode,
      build = BuildNumber("1.90"),
      vscSettings = listOf(VscSetting(JsonObject(mapOf("editor.fontSize" to JsonPrimitive(14))))),
    )

    // The second call can only write the setting if the first call's failed write was not recorded
    // as applied.
    disk.failWrites = true
    manager.applySettings(config, locator)
    disk.failWrites = false
    manager.applySettings(config, locator)

    // Read back through the same locator and Disk, so the value comes from the redirected file.
    assertEquals(JsonPrimitive(14), locator.getCurrentSettings()["editor.fontSize"])
  }
}
