/*
 * Tests the Tools section of the settings screen and its view model resolved from
 * settingsViewModelModule. The settings live in memory, and a temporary directory serves as the
 * install, data and home path. koin() binds a real ShellLaunchersDirectoryManagerImpl over that
 * directory, plus fakes that answer only the members named. One test switches instant rollback off
 * and on and reads each value back from the model's state. The other renders ToolsSection, types a
 * missing path into its first text field and expects the directory error. Each test cancels the
 * shared scope in finally.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import java.awt.Window
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.decorations.HighlightControllerImpl
import org.jetbrains.crystal.decorations.HighlightControllerInstance
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.WindowDescriptor
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.diskUsage.DiskUsage
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManagerImpl
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.actions.DirectShortcutResolver
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.views.settings.components.ToolsSection
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.settingsViewModelModule
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** The Tools section of the settings screen with its view model as settingsViewModelModule binds it. */
@OptIn(ExperimentalTestApi::class)
class LocalToolsSettingsViewModelTest {
  /**
   * Created with the test instance; koin() adds apps and scripts folders inside it.
   */
  private val directory = Files.createTempDirectory("toolbox-tools-settings").toOkioPath()
  /**
   * The model receives this scope through Koin; each test cancels it in finally.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Settings held in memory; updateSettings replaces the flow's value with the transformed one.
   */
  private val settings = object : SettingsManager {
    override val settings = MutableStateFlow(SelfSettings())
    override var proxyPassword: String = ""
    override var apiKeyHeaderValue: String = ""
    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
      settings.value = transform(settings.value)
    }
  }
  /**
   * Answers getState, the JVM getter of a Kotlin state property, with the fallback catalog flow.
   * Both Koin and the window setup use this same fake.
   */
  private val i18n = fake<I18nManager>("getState" to MutableStateFlow(Gettext.fallback))

  /**
   * okio's createDirectories does not fail on existing folders, so koin() can run more than once
   * on the same directory.
   */
  private fun koin(): Koin {
    FileSystem.SYSTEM.createDirectories(directory / "apps")
    FileSystem.SYSTEM.createDirectories(directory / "scripts")
    // Answers are keyed by getter name: the install path is apps, and both the data location and
    // home are the directory itself.
    val paths = fake<WellKnownPaths>("getUserInstallPath" to directory / "apps", "getToolboxDataLocation" to directory, "getHome" to directory)
    // Real launcher directory manager; its fakes answer getPath with the scripts folder and
    // isWritable with true.
    val shell = ShellLaunchersDirectoryManagerImpl(fake(), settings, fake("getPath" to listOf((directory / "scripts").toNioPath())), FileSystem.SYSTEM, paths, fake("isWritable" to true))
    return koinApplication {
      modules(settingsViewModelModule, module {
        single<SettingsManager> { settings }
        // Fakes with empty locks, idle disk usage and an empty tool model, so the section has no
        // tools or locks to reflect.
        single { fake<LockedSettingsProvider>("getLockedSettings" to MutableStateFlow(emptyList<Nothing>())) }
        single { fake<StatisticsManager>() }
        single { fake<DiskUsageManager>("getState" to MutableStateFlow(DiskUsage()), "getStatus" to MutableStateFlow(DiskUsageManager.Status.Idle), "update" to Unit) }
        single { fake<ToolManager>("getModel" to MutableStateFlow(emptyMap<Nothing, Nothing>())) }
        single<ShellLaunchersDirectoryManager> { shell }
        single<FileSystem> { FileSystem.SYSTEM }
        single { paths }
        single { Os.Linux }
        single { UIGlobalState() }
        single { i18n }
        single { scope }
      })
    }.koin
  }

  @Test
  fun `keep previous versions reads back off and on as it is switched`() = runBlocking {
    try {
      val model = koin().get<SettingsViewModel.Tools>()
      // Switching off writes a channelHistory of 1 into the settings, as checked two lines down.
      model.onInstantRollbackChange(false)
      // first with a predicate waits up to 10 s for the state showing the new value. The !! holds
      // because the predicate matches only non-null states.
      assertEquals(false, withTimeout(10_000) { model.state.first { it?.instantRollback == false } }!!.instantRollback)
      assertEquals(1, settings.settings.value.channelHistory)
      model.onInstantRollbackChange(true)
      assertEquals(true, withTimeout(10_000) { model.state.first { it?.instantRollback == true } }!!.instantRollback)
    } finally {
      scope.cancel()
    }
  }

  @Test
  fun `a folder that does not exist shows the model's error under the install location`() {
    try {
      val koin = koin()
      val model = koin.get<SettingsViewModel.Tools>()
      // isDarkTheme is answered with false; the i18n fake is the same one bound in Koin.
      val windowSetup = CommonComposeSetupBase(
        settings, fake("isDarkTheme" to MutableStateFlow(false)), i18n, EntityRendererHelper(koin), fake(), DirectShortcutResolver(emptyMap()),
      )
      val window = object : WindowDescriptor {
        override val size = DpSize(1024.dp, 768.dp)
        override val position = WindowPosition.PlatformDefault
        override val window: Window get() = error("no AWT window in this test")
        override val isFocused = true
        override var isVisible = true
        override fun close() = error("not used")
      }
      runComposeUiTest {
        setContent {
          // Highlight controller for the main window. The section is rendered only once the
          // model's state is non-null.
          windowSetup.WithCommonLocalsAndTheme(
            LocalWindowDescriptor provides window, LocalHighlightController provides HighlightControllerImpl(HighlightControllerInstance.MainWindow),
          ) {
            // Without the file picker, which needs an AWT window.
            model.state.collectAsState().value?.let { ToolsSection(it.copy(filePickerAvailable = false), model, expanded = true) }
          }
        }
        // The first node with a set-text action is taken as the install location. The path names a
        // folder that nothing in the test creates.
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement((directory / "nope").toString())
        // Lets the model validate the new path and the section recompose before the message is
        // looked up.
        waitForIdle()
        onNodeWithText("The specified directory does not exist").assertExists()
      }
    } finally {
      // The scope is cancelled even when the UI assertions fail.
      scope.cancel()
    }
  }

  /** An implementation of [T] that gives the [answers] named by member; any other call fails. */
  private inline fun <reified T : Any> fake(vararg answers: Pair<String, Any?>): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
      when (method.name) {
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        "toString" -> "fake ${T::class.simpleName}"
        in answers.toMap() -> answers.toMap()[method.name]
        else -> error("${T::class.simpleName}.${method.name} is not expected here")
      }
    } as T
}
