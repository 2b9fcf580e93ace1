/*
 * Runs IntelliJConfigurator.configureAfterInstall through Koin on a fresh tool in a temporary
 * root. The tool's build carries default config directories under that root, and the tools facade
 * answers every tool and build query with that one build. A .vmoptions file already in the config
 * folder names the system folder. The test then checks that the file gains exactly one -Xmx line
 * and the managed-by property, that the channel's IntelliJ extension records the same heap and
 * that system folder, and that the tool's extension keeps the default config directories.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.SystemInfoProviderImpl
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationPackageType
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.IntelliJBuildProperties
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.IntelliJToolProperties
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.feed.defaultApplicationQuality
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.QueryResult
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class IntelliJConfiguratorTest {
  @Test
  fun `a fresh install of an IntelliJ-based tool gets its heap, the managed-by line and the channel's IntelliJ extension`(): Unit = runBlocking {
    // The root is created per run, so config, cache, logs, plugins and ports never clash with
    // another run.
    val root = Files.createTempDirectory("intellij-configure").toOkioPath()
    // This folder is both the default config directory and the folder holding the .vmoptions file
    // that is checked afterwards.
    val config = root / "config" / "FakeIde2025.1"
    val directories = DefaultConfigDirectories(
      PathWithVariables("${root / "cache"}"), PathWithVariables("$config"), PathWithVariables("${root / "logs"}"), PathWithVariables("${root / "plugins"}"),
    )
    // Tool, version and build each carry only what this path reads; the IntelliJ properties on the
    // tool and on the build mark it as IntelliJ-based.
    val build = ToolBuild(
      AvailableTool(
        applicationType = ToolId("fake-ide"), name = "Fake IDE", supersedes = emptyList(), vendor = null, description = "",
        orderValue = 0, launched = null, homeUrl = "", activation = null, languages = emptyList(), licenseAgreement = null,
        productOverview = null, uninstall = null,
        intelliJProperties = IntelliJToolProperties(IntelliJProductCode("XX"), null, recentProjectsFilenames = emptySet(), showSingleProject = false),
      ),
      AvailableVersion("2025.1", defaultApplicationQuality, ApplicationMajorVersion("2025.1", 1), null, null, null),
      AvailableBuild(
        id = BuildNumber("251.1"), whatsNew = null, type = ApplicationPackageType.TarGz, stripDirectories = 1,
        command = "bin/fake-ide.sh".toPath(), downloadUrl = "", downloadSize = 0, auth = null, checksums = emptyList(),
        arguments = emptyList(), requirements = emptyMap(), dotDesktopExtraEntries = emptyMap(),
        intelliJProperties = IntelliJBuildProperties(defaultConfigDirectories = directories),
      ),
    )
    // Delegating to unused() makes every member not overridden here throw
    // UnsupportedOperationException, so only queryToolInfo and the build queries can answer.
    val facade = object : AvailableToolsFacade by unused() {
      override val tools = object : AvailableToolsFacade.Tools by unused() {
        // Any predicate and version get the same tool back.
        override suspend fun queryToolInfo(id: ToolPredicate, version: AvailableToolsVersion) = QueryResult.Found(build.tool, 1)
      }
      // Builds is implemented in full: both the single and the multiple query return the one build
      // whatever predicate they get.
      override val builds = object : AvailableToolsFacade.Builds {
        override suspend fun queryBuild(buildPredicate: BuildPredicate.Single, version: AvailableToolsVersion) = QueryResult.Found(build, 1)
        override suspend fun queryBuilds(buildPredicate: BuildPredicate.Multiple, version: AvailableToolsVersion) = QueryResult.Found(listOf(build), 1)
      }
    }
    // The IDE's own choice of system folder, in the .vmoptions a former install left in its config folder.
    val vmOptions = config / "fake-ide64.vmoptions"
    // The config folder must exist before the .vmoptions file can be written into it.
    FileSystem.SYSTEM.createDirectories(config)
    // The system folder named in the file exists, so the configurator finds an existing folder at
    // that path.
    FileSystem.SYSTEM.createDirectories(root / "system")
    FileSystem.SYSTEM.write(vmOptions) { writeUtf8("-Didea.system.path=${root / "system"}\n") }

    // With createEagerInstances off, Koin builds only what the test asks for with get and the
    // dependencies that needs.
    val koin = koinApplication(createEagerInstances = false) {
      // The second module supplies the bindings from outside intellijModule that
      // IntelliJConfigurator is resolved against.
      modules(intellijModule, module {
        single<AvailableToolsFacade> { facade }
        single { FileSystem.SYSTEM }
        single { OS.type }
        // The qualifier name has to match the one the consumer asks for; the ports folder lies in
        // the temporary root.
        single<Path>(named("portsDirectory")) { root / "ports" }
        single<SystemInfoProvider> { SystemInfoProviderImpl() }
        single<EnterpriseToolboxSettingsProvider> {
          // A flow holding null means no enterprise settings apply.
          object : EnterpriseToolboxSettingsProvider { override val settings = MutableStateFlow<EnterpriseToolboxSettings?>(null) }
        }
        // Registered under the "general" qualifier, which is the name this binding is looked up
        // by.
        single<EnterpriseChannelExtensionModifier>(named("general")) { EnterpriseChannelExtensionImplModifier() }
      })
    }.koin
    // The channel holds only an update filter and an install folder, so any IntelliJ extension on
    // the result comes from the configurator.
    val installed = ToolInstance(
      Channel(updateFilter = UpdateFilter(), installationDirectory = root / "apps" / "fake-ide"),
      InstalledTool(
        toolId = ToolId("fake-ide"), toolName = "Fake IDE", icon = null, versionName = "2025.1", majorVersion = null,
        buildNumber = BuildNumber("251.1"), ordinalBuildNumber = null, launchCommandDefault = "bin/fake-ide.sh".toPath(),
        supportsRemoteDevelopment = false, javaPath = null, propertiesDetected = true,
      ),
    )

    // Results are read from the returned instance; installed itself is not checked.
    val configured = koin.get<IntelliJConfigurator>().configureAfterInstall(installed)

    val lines = FileSystem.SYSTEM.read(vmOptions) { readUtf8() }.lines()
    // single fails on zero or on several -Xmx lines, so the file must end with exactly one heap
    // setting.
    val xmx = lines.single { it.startsWith("-Xmx") }
    // The file's lines are the failure message, so a miss shows what was written.
    assertTrue(lines.any { it.startsWith("-Dide.managed.by.toolbox=") }, lines.toString())
    val extension = configured.channel.intellij
    // The extension stores the value without the prefix: a line "-Xmx2048m" would have to match an
    // xmx of "2048m".
    assertEquals(xmx.removePrefix("-Xmx"), extension?.xmx)
    // Same string as the -Didea.system.path value written before configuring.
    assertEquals(ExpandablePath("${root / "system"}"), extension?.ideDirectories?.system)
    assertEquals(directories, configured.tool.intellijExtension?.defaultConfigDirectories)
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
