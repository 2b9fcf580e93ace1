// Stand-in for the remote agent's services (see AgentStandIn): facts of this machine, the agent's settings (defaults,
// changed by the client), its own log lines for log collection, and no tools, projects, processes or events of its own.
package com.jetbrains.toolbox.agent

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.SystemInfoProviderImpl
import com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.event.EventService
import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import com.jetbrains.toolbox.agentNetworkApi.event.dto.RestartToolRequestDto
import com.jetbrains.toolbox.agentNetworkApi.event.dto.UpdateToolRequestDto
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService
import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService
import com.jetbrains.toolbox.agentNetworkApi.projects.dto.ProjectListDto
import com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.FleetLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.agentNetworkApi.tools.PluginApiToolPathProviderService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolProcessService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.BlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FleetStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusJsonDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptorDto
import com.jetbrains.toolbox.gateway.remote.SnackbarService
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.settings.ProxyType
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.useStaging
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import okio.FileSystem

class AgentStandInServices(private val selfSettings: MutableStateFlow<SelfSettings>, logLines: SharedFlow<String>) {
  private fun noTool(what: Any?): Nothing = throw NoSuchElementException("The agent has no tool $what")

  private fun updateSettings(change: (SelfSettings) -> SelfSettings) = selfSettings.update(change)

  private val defaultInstallLocation: String get() = StandardPaths.userInstallPath.toString()

  val settings = object : SettingsService {
    override fun getSettings(): Flow<SettingsDto> = selfSettings.map { s ->
      SettingsDto(
        updateToolsAutomatically = LockableValueDto(s.tools.updateAllAutomatically, isLocked = false),
        instantRollback = s.backupLimit > 0,
        installLocation = s.install_location ?: defaultInstallLocation,
        defaultInstallLocation = defaultInstallLocation,
        allowPatches = s.advanced.allowPatches,
        loggingLevel = LoggingLevelDto.entries.firstOrNull { it.name.equals(s.advanced.logLevel, ignoreCase = true) },
        httpLoggingVerbosity = HttpLoggingVerbosityDto.valueOf(s.advanced.httpLoggingVerbosity.name),
        useStaging = s.internal.useStaging,
        proxy = ProxyDto(ProxyDto.Type.valueOf(s.proxy.type.name), s.proxy.configurationUrl, s.proxy.host, s.proxy.port, s.proxy.auth.username),
        submitExceptionsAutomatically = s.advanced.submitExceptionsAutomatically,
      )
    }

    // This machine: its OS, architecture, cores, memory and the disk of the home folder.
    override suspend fun getEnvironmentInfo(): EnvironmentDto {
      val home = StandardPaths.home.toFile()
      return EnvironmentDto(
        EnvironmentDto.Agent(Build.version),
        EnvironmentDto.OsDto(Os.current, Os.currentNameAndVersion),
        EnvironmentDto.SystemInfoDto(
          CpuArch.current, Runtime.getRuntime().availableProcessors(), SystemInfoProviderImpl().totalMemory,
          home.usableSpace, home.totalSpace,
        ),
      )
    }

    // No environment file: the defaults apply.
    override fun getEnvironmentDescription(): Flow<EnvironmentDescriptorDto> = flowOf(EnvironmentDescriptorDto())
    override suspend fun getMostRecentEnvironmentDescription(): EnvironmentDescriptorDto = EnvironmentDescriptorDto()
    override suspend fun setUpdateAllAutomatically(value: Boolean) = updateSettings { it.copy(tools = it.tools.copy(updateAllAutomatically = value)) }
    override suspend fun setInstantRollback(value: Boolean) = updateSettings { it.copy(channelHistory = (if (value) 2 else 1) + 1) }
    override suspend fun setInstallLocation(value: String): String {
      updateSettings { it.copy(install_location = value.takeIf { v -> v != defaultInstallLocation }) }
      return value
    }

    override suspend fun validateInstallLocation(value: String): DirectoryValidationErrorDto? {
      val dir = File(value)
      return when {
        !dir.exists() -> DirectoryValidationErrorDto.NotExists
        !dir.isDirectory -> DirectoryValidationErrorDto.NotDirectory
        !dir.canWrite() -> DirectoryValidationErrorDto.NotWritable
        else -> null
      }
    }

    override suspend fun setAllowPatches(value: Boolean) = updateSettings { it.copy(advanced = it.advanced.copy(allowPatches = value)) }
    override suspend fun setLoggingLevel(value: LoggingLevelDto) = updateSettings { it.copy(advanced = it.advanced.copy(logLevel = value.name)) }
    override suspend fun setHttpLoggingVerbosity(value: HttpLoggingVerbosityDto) =
      updateSettings { it.copy(advanced = it.advanced.copy(httpLoggingVerbosity = HttpLoggingVerbosity.valueOf(value.name))) }
    override suspend fun setUseStaging(value: Boolean) =
      updateSettings { it.copy(internal = it.internal.copy(toolFeedSource = if (value) ToolFeedSource.STAGING else ToolFeedSource.PRODUCTION)) }
    override suspend fun throwException() = throw IllegalStateException("Exception requested by the client")
    override suspend fun setProxyType(value: ProxyDto.Type) = updateSettings { it.copy(proxy = it.proxy.copy(type = ProxyType.valueOf(value.name))) }
    override suspend fun setProxyConfigurationUrl(value: String) = updateSettings { it.copy(proxy = it.proxy.copy(configurationUrl = value)) }
    override suspend fun setProxyHost(value: String) = updateSettings { it.copy(proxy = it.proxy.copy(host = value)) }
    override suspend fun setProxyPort(value: Int) = updateSettings { it.copy(proxy = it.proxy.copy(port = value)) }
    override suspend fun setProxyUsername(value: String) = updateSettings { it.copy(proxy = it.proxy.copy(auth = it.proxy.auth.copy(username = value))) }
    // The agent keeps no keychain: a password is not kept.
    override suspend fun setProxyPassword(value: String) = Unit
  }

  val diskUsage = object : DiskUsageService {
    // The sizes of this machine's download cache and backups folders; the agent has no tools, so no leftovers.
    override fun getDiskUsage(): Flow<DiskUsageDto> = flow {
      val fs = FileSystem.SYSTEM
      emit(
        DiskUsageDto(
          downloadCacheSize = fs.calculateSizeRecursively(StandardPaths.toolboxCacheLocation.resolve("download")).bytes,
          backupsSize = fs.calculateSizeRecursively(StandardPaths.toolboxBackupDir).bytes,
          leftoversSize = 0, hasLeftovers = false, cleaningDownloadCache = false, removingPreviousVersions = false,
        )
      )
    }

    override fun getLeftoverTools(): Flow<List<LeftoverToolWithInfoDto>> = flowOf(emptyList())
    override suspend fun cleanBackups() = Unit
    override suspend fun cleanDownloadCache() = Unit
    override suspend fun cleanLeftoverDirectories(leftoverTool: LeftoverToolDto) = noTool(leftoverTool)
    override suspend fun cleanAllLeftoverDirectories() = Unit
  }

  // The agent has no tool feed and no installed tools.
  val tools = object : ToolManipulationService {
    override fun getAvailableToolsList(): Flow<AvailableToolsListDto> = flowOf(AvailableToolsListDto(emptyList(), fromTbe = false))
    override fun getOrderedInstalledTools(toolId: ToolId?): Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>> = flowOf(emptyList())
    override suspend fun getLatestOrderedInstalledTools(toolId: ToolId?): List<Pair<RemoteChannelId, ToolDescriptionDto>> = emptyList()
    override fun getInstalledToolsNumber(toolId: ToolId?): Flow<Int> = flowOf(0)
    override fun getInstalledTool(channelId: RemoteChannelId): Flow<ToolDescriptionDto?> = flowOf(null)
    override suspend fun getToolInfo(channelId: RemoteChannelId): Pair<ToolId, BuildNumber>? = null
    override fun getAutoUpdates(): Flow<RemoteChannelId> = MutableSharedFlow()
    override fun getToolFreshness(): Flow<Map<ToolId, FreshnessPeriod>> = flowOf(emptyMap())
    override suspend fun install(toolId: ToolId, stableVersionName: String, latestBuildNumber: BuildNumber, isUnmanaged: Boolean) = noTool(toolId)
    override suspend fun canInstall(toolId: ToolId, stableVersionName: String, latestBuildNumber: BuildNumber): PreInstallCheckResultDto = noTool(toolId)
    override suspend fun update(channelId: RemoteChannelId) = noTool(channelId)
    override suspend fun canUpdate(channelId: RemoteChannelId): PreInstallCheckResultDto = noTool(channelId)
    override suspend fun updateAll() = Unit
    override suspend fun uninstall(channelId: RemoteChannelId) = noTool(channelId)
    override suspend fun cancel(channelId: RemoteChannelId) = noTool(channelId)
    override suspend fun canUninstall(channelId: RemoteChannelId): UninstallResultDto = noTool(channelId)
    override suspend fun skipUpdate(channelId: RemoteChannelId, buildNumber: BuildNumber) = noTool(channelId)
    override suspend fun canUpdateToSkipped(channelId: RemoteChannelId): PreInstallCheckResultDto = noTool(channelId)
    override suspend fun updateToSkipped(channelId: RemoteChannelId) = noTool(channelId)
    override suspend fun canDowngrade(channelId: RemoteChannelId): PreInstallCheckResultDto = noTool(channelId)
    override suspend fun downgrade(channelId: RemoteChannelId) = noTool(channelId)
    override suspend fun stopToUpdate(channelId: RemoteChannelId, force: Boolean) = noTool(channelId)
    override suspend fun revealed(toolId: ToolId) = noTool(toolId)
    override suspend fun explored(toolId: ToolId) = noTool(toolId)
    override fun getWhatsNew(channelId: RemoteChannelId): Flow<WhatsNewDto?> = flowOf(null)
    override fun getAvailableToolBuild(toolId: ToolId, versionName: String, buildNumber: BuildNumber): Flow<AvailableToolBuildDto?> = flowOf(null)
    override fun findInstalledTool(toolId: ToolId, versionName: String, buildNumber: BuildNumber): Flow<Pair<RemoteChannelId, ToolDescriptionDto>?> = flowOf(null)
    override fun getAvailableVersions(toolId: ToolId): Flow<AvailableVersions> = flow { noTool(toolId) }
    override suspend fun getLatestAvailableVersions(toolId: ToolId): AvailableVersions? = null
    override fun getAvailableTool(toolId: ToolId): Flow<AvailableToolDescriptionDto?> = flowOf(null)
    override suspend fun resolveToolId(productCode: String): ToolId? = null
  }

  val toolSettings = object : ToolSettingsService {
    override fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>> = flowOf(emptyMap())
    override fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>> = flowOf(emptyMap())
    override fun getSettings(remoteChannelId: RemoteChannelId): Flow<ToolSettingsDto?> = flowOf(null)
    override suspend fun setAutoUpdate(remoteChannelId: RemoteChannelId, value: Boolean) = noTool(remoteChannelId)
    override suspend fun setCustomName(remoteChannelId: RemoteChannelId, value: String?) = noTool(remoteChannelId)
    override suspend fun selectUpdateToOption(remoteChannelId: RemoteChannelId, value: Int) = noTool(remoteChannelId)
    override suspend fun setKeepUsingVersion(remoteChannelId: RemoteChannelId, value: Boolean) = noTool(remoteChannelId)
  }

  val toolProcesses = object : ToolProcessService {
    override fun getProcesses(): Flow<Set<ToolProcessIdDto>> = flowOf(emptySet())
    override fun getProcessesByChannelId(channelId: RemoteChannelId): Flow<Set<ToolProcessIdDto>> = flowOf(emptySet())
    override fun getState(toolProcessIdDto: ToolProcessIdDto): Flow<ToolProcessStateDto> = flow { noTool(toolProcessIdDto) }
    override suspend fun shutdown(toolProcessIdDto: ToolProcessIdDto, forced: Boolean) = noTool(toolProcessIdDto)
    override suspend fun destroy(pids: List<Pid>, forced: Boolean, timeout: Duration): Boolean = noTool(pids)
  }

  val toolLauncher = object : ToolLauncherService {
    override suspend fun launchTool(request: ToolAndProjectInfo): BackendLaunchResultDto = noTool(request)
    @Deprecated("Statuses are obtained via ToolProcessManager")
    override fun monitorBackend(request: ToolAndProjectInfo): Flow<UnattendedHostStatusDto> = flow { noTool(request) }
    override suspend fun launchFleet(request: ToolAndProjectInfo): FleetLaunchResult = noTool(request)
    override suspend fun shutdown(channelId: RemoteChannelId) = noTool(channelId)
    @Deprecated("Statuses are obtained via ToolProcessManager")
    override fun fleetStatus(): Flow<Map<RemoteChannelId, FleetStatusDto>> = flowOf(emptyMap())
    @Deprecated("Statuses are obtained via ToolProcessManager")
    override fun intelliJStatus(): Flow<Map<RemoteChannelId, IntelliJStatusJsonDto>> = flowOf(emptyMap())
    override suspend fun legacyStatus(channelId: RemoteChannelId): UnattendedHostStatusDto = noTool(channelId)
  }

  val intellijBuilds = object : IntellijToolBuildQueryService {
    override suspend fun findAvailableTools(rules: List<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto> = emptyList()
    override suspend fun findInstalledTools(rules: List<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto> = emptyList()
    override suspend fun findLatestAvailableTool(rules: List<ToolSearchRuleDto>): UniversalIntellijToolBuildDescriptorDto? = null
  }

  // No tools scan paths here.
  val toolPaths = object : PluginApiToolPathProviderService {
    override suspend fun registerPathsToScan(paths: List<String>) = Unit
  }

  // Projects are found through the tools' recent-project lists; without tools there are none.
  val projects = object : ProjectManipulationService {
    override fun getProjects(): Flow<ProjectListDto?> = flowOf(ProjectListDto(emptyList(), emptyList()))
    override suspend fun refreshProjects() = Unit
  }

  val progress = object : NetworkProgressStateService {
    override fun getState(id: NetworkProgressId): Flow<NetworkProgressState> = flow { throw NetworkProgressNotFoundException(id) }
    override fun getValue(id: NetworkProgressId): Flow<Float> = flow { throw NetworkProgressNotFoundException(id) }
    override suspend fun cancel(id: NetworkProgressId, title: LocalizableStringDto.KeepAsIs) = throw NetworkProgressNotFoundException(id)
    override suspend fun hide(id: NetworkProgressId) = throw NetworkProgressNotFoundException(id)
  }

  val data = object : NetworkDataService {
    override suspend fun getImage(id: DataIdDto.ImageIdDto): BlobDto? = null
    override suspend fun getText(id: DataIdDto.TextIdDto): String? = null
  }

  val logsCollector = object : LogsCollectorService {
    override suspend fun logExists(channelId: RemoteChannelId): Boolean = false
    // A zip of the agent's own recent log lines when asked for (it has no tools whose logs it could add).
    override fun collectLogs(channelId: RemoteChannelId?, includeAgent: Boolean): Flow<MultipartBlobDto> = flow {
      val zip = ByteArrayOutputStream()
      ZipOutputStream(zip).use { out ->
        if (includeAgent) {
          out.putNextEntry(ZipEntry("toolbox-agent.log"))
          out.write(logLines.replayCache.joinToString("") { "$it\n" }.toByteArray())
          out.closeEntry()
        }
      }
      emit(MultipartBlobDto.BeginDto("application/zip", zip.size().toLong(), 1))
      emit(MultipartBlobDto.PartDto(Base64.getEncoder().encodeToString(zip.toByteArray())))
      emit(MultipartBlobDto.EndDto)
    }
  }

  // The agent's own log lines (stderr), the recent ones first.
  val log = object : LogService {
    override fun getLogs(): Flow<String> = logLines
  }

  // Events of tools the agent does not have: none come.
  val events = object : EventService {
    override fun notifications(): Flow<NotificationDto> = MutableSharedFlow()
    override fun openUrlRequests(): Flow<String> = MutableSharedFlow()
    override fun restartToolRequests(): Flow<RestartToolRequestDto> = MutableSharedFlow()
    override fun updateToolRequests(): Flow<UpdateToolRequestDto> = MutableSharedFlow()
  }

  val snackbars = object : SnackbarService {
    override fun snackbars(): Flow<SnackbarInfo> = MutableSharedFlow()
    override suspend fun result(id: String, result: SnackbarResult) = Unit
  }
}
