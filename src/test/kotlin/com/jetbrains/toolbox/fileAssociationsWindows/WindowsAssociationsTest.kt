/*
 * Tests Windows tool and file-extension registration against an in-memory registry and a Shell32
 * stub that only counts calls, so no real registry is touched. Each test writes a placeholder exe
 * into a temporary install directory and builds a ToolInstance whose channel carries the progId.
 * It then runs WindowsAssociationsRefreshHandler with the given settings and checks the result
 * through WindowsAssociationsImpl's query methods. The first test also runs the uninstall handler
 * and checks that everything is gone again.
 */
package com.jetbrains.toolbox.fileAssociationsWindows

import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.Win32Shell32
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.feed.FileAssociationsSupport
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.sun.jna.Pointer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WindowsAssociationsTest {
  @TempDir
  lateinit var tempDir: File

  /**
   * With JUnit's default per-test instances, the registry and the notification counter start empty
   * in each test.
   */
  private val registry = InMemoryRegistry()
  private var shellNotifications = 0
  /**
   * Counts SHChangeNotify calls and ignores their pointer arguments.
   */
  private val shell32 = object : Win32Shell32 {
    override fun SHChangeNotify(wEventId: Int, uFlags: Int, dwItem1: Pointer, dwItem2: Pointer) {
      shellNotifications++
    }
  }
  private val associations = WindowsAssociationsImpl(registry, shell32, FileSystem.SYSTEM)
  private val progId = "Toolbox.Tool.test"

  private fun toolInstance(): ToolInstance {
    val installDir = tempDir.toOkioPath()
    FileSystem.SYSTEM.createDirectories(installDir / "bin")
    // The file must exist, because the tests canonicalize its path, and okio's canonicalize fails
    // for a missing file.
    FileSystem.SYSTEM.write(installDir / "bin" / "tool.exe") { writeUtf8("exe") }
    // The channel links the instance to progId. The tool declares support for "java" and a launch
    // command relative to the install directory.
    return ToolInstance(
      channel = Channel(
        updateFilter = UpdateFilter(),
        installationDirectory = installDir,
        extensions = listOf(WindowsProgIdChannelExtension(progId)),
      ),
      tool = InstalledTool(
        toolId = ToolId("Tool"), toolName = "Tool", icon = null, versionName = "1.0", majorVersion = null,
        buildNumber = BuildNumber("100.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/tool.exe".toPath(),
        supportsRemoteDevelopment = null, javaPath = null, propertiesDetected = false,
        fileAssociationsSupport = FileAssociationsSupport(setOf("java")),
      ),
    )
  }

  @Test
  fun `refresh registers the tool and its extensions, uninstall removes them`() = runBlocking {
    val instance = toolInstance()
    // The exe path is canonicalized, resolving the temporary directory to its real path, before
    // checkOpenableApp compares against it.
    val exe = FileSystem.SYSTEM.canonicalize(instance.channel.installationDirectory / "bin" / "tool.exe")

    WindowsAssociationsRefreshHandler(associations, MutableStateFlow(SelfSettings())).onRefresh(instance)

    // With default settings, one refresh gives a FULL app registration, a "java" handler and
    // exactly one shell notification.
    assertEquals(OpenableAppRegistration.FULL, associations.checkOpenableApp(progId, exe, null, "Tool 1.0"))
    assertTrue(associations.checkExtensionHandler(progId, "java"))
    assertEquals(1, shellNotifications)

    val result = WindowsAssociationsUninstallHandler(associations).onUninstall(instance)

    assertEquals(UninstallResult.Success, result)
    // Uninstall reports Success and leaves neither the app registration nor the extension handler
    // behind.
    assertEquals(OpenableAppRegistration.NOT_REGISTERED_AT_ALL, associations.checkOpenableApp(progId, exe, null, "Tool 1.0"))
    assertFalse(associations.checkExtensionHandler(progId, "java"))
  }

  @Test
  fun `with file associations turned off the refresh registers the tool alone`() = runBlocking {
    val instance = toolInstance()
    // Only createFileAssociations is turned off. Everything else keeps its default.
    val settings = SelfSettings().let { it.copy(tools = it.tools.copy(createFileAssociations = false)) }

    WindowsAssociationsRefreshHandler(associations, MutableStateFlow(settings)).onRefresh(instance)

    val exe = FileSystem.SYSTEM.canonicalize(instance.channel.installationDirectory / "bin" / "tool.exe")
    assertEquals(OpenableAppRegistration.FULL, associations.checkOpenableApp(progId, exe, null, "Tool 1.0"))
    // The app is still fully registered, but no handler is written for "java".
    assertFalse(associations.checkExtensionHandler(progId, "java"))
  }

  /** Keys as backslash paths under each hive, values by name. */
  private class InMemoryRegistry : Win32Registry {
    /**
     * Maps a (hive, backslash path) key to its values by name. Strings and Ints share one map, and
     * readers tell them apart by type.
     */
    private val keys = mutableMapOf<Pair<Win32Registry.Hive, String>, MutableMap<String, Any>>()

    private fun key(hkey: Win32Registry.Hive, subKey: String) = hkey to subKey

    /**
     * Returns null for a missing key, a missing value or a value of another type; an Int, for
     * example, reads back as null here.
     */
    override fun readValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): String? =
      keys[key(hkey, subKey)]?.get(valueName) as? String

    override fun writeValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: String, wow6432: Boolean) {
      // Creates every ancestor key, so listKeys on a parent sees its children. For example,
      // "A\B\C" creates "A", "A\B" and "A\B\C", and getOrPut keeps any value maps that already
      // exist.
      val parts = subKey.split('\\')
      for (i in 1..parts.size) keys.getOrPut(key(hkey, parts.take(i).joinToString("\\"))) { mutableMapOf() }
      keys.getValue(key(hkey, subKey))[valueName] = value
    }

    override fun readIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean): Int? =
      keys[key(hkey, subKey)]?.get(valueName) as? Int

    override fun writeIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean) {
      // Reuses writeValue to create the key chain, then overwrites the placeholder "" with the
      // Int.
      writeValue(hkey, subKey, valueName, "", wow6432)
      keys.getValue(key(hkey, subKey))[valueName] = value
    }

    override fun deleteKeyRecursively(hkey: Win32Registry.Hive, subKey: String) {
      val (hive, path) = key(hkey, subKey)
      // The "$path\\" prefix limits the deletion to true descendants. Deleting "A\B" removes
      // "A\B\C" but leaves the sibling "A\BC".
      keys.keys.removeIf { (h, p) -> h == hive && (p == path || p.startsWith("$path\\")) }
    }

    override fun deleteKey(hkey: Win32Registry.Hive, subKey: String) {
      // Removes only this key. Any descendants stay in the map.
      keys.remove(key(hkey, subKey))
    }

    override fun deleteValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) {
      keys[key(hkey, subKey)]?.remove(valueName)
    }

    override fun listKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> {
      val (hive, path) = key(hkey, subKey)
      // Keeps only direct children, where no backslash remains after the prefix. Listing "A" with
      // keys "A\B" and "A\B\C" gives ["B"].
      return keys.keys.filter { (h, p) -> h == hive && p.startsWith("$path\\") && '\\' !in p.removePrefix("$path\\") }
        .map { it.second.substringAfterLast('\\') }
    }

    override fun listValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean): List<String> =
      keys[key(hkey, subKey)]?.keys?.toList().orEmpty()

    /**
     * No app hives can be loaded, and watching values throws if called.
     */
    override fun loadAppKey(file: Path): Win32Registry.Hive.AppKey? = null

    override fun closeKey(hkey: Win32Registry.Hive.AppKey) {}

    override fun watchValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, callback: (String?) -> Unit): AutoCloseable =
      throw UnsupportedOperationException()

    override fun watchIntValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, callback: (Int?) -> Unit): AutoCloseable =
      throw UnsupportedOperationException()
  }
}
