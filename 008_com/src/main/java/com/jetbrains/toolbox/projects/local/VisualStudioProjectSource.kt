/*
 * Builds the list of recently used Visual Studio solutions on Windows by reading the per-user MRU
 * lists in the registry. Each readable, absolute, existing .sln path becomes a LocalProject. Its
 * time is the latest modification among the solution and its satellite files. It gets open items
 * for every installed Rider channel and for the stable Rider build on offer. A coroutine started
 * at construction watches tool transitions and asks for a refresh when Rider installs may have
 * changed, so getProjects runs again with the current tool model.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.expandEnvironmentVariables
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.projects.ProjectSource
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.projects.local.helper.LocalProjectsHelper
import com.jetbrains.toolbox.projects.local.helper.OpenItemHelperImpl
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import java.io.File
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import org.tinylog.kotlin.Logger

class VisualStudioProjectSource(
    private val toolManager: ToolManager,
    private val availableToolProvider: AvailableToolProvider,
    vsProjectsCache: CacheManager<List<LocalProject>>,
    private val openItemHelper: OpenItemHelperImpl,
    coroutineScope: CoroutineScope
) : ProjectSource(vsProjectsCache, 500.toDuration(DurationUnit.MILLISECONDS)) {

    init {
        // Only Installed and ToolInstanceChanged events emit an update request; other transition
        // events are ignored.
        coroutineScope.launch {
            toolManager.transitions.collectLatest { (_, _, event) ->
                if (event is ChannelEvent.Installed || event is ChannelEvent.ToolInstanceChanged) {
                    updateRequest.emit(ProjectSourceUpdateReason.LOCAL_TOOLS_CHANGED)
                }
            }
        }
    }

    override suspend fun getProjects(): List<LocalProject> {
        val projects = mutableListOf<LocalProject>()

        // Other platforms have no registry to read, so they get an empty list.
        if (!OS.isWindows) return projects

        // Keeps model entries whose tool is an installed Rider; the map keys are the channel ids
        // passed to getOpenItem below.
        val riders = toolManager.model.value.filter { (it.value.tool as? InstalledTool)?.toolId == WellKnownApplications.rider }
        // Null when the provider lists no Rider, in which case no stable-build open item is added.
        val riderStableApps =
            availableToolProvider.state.value.tools[WellKnownApplications.rider]

        val vs14 = BuildNumber("14.0")
        val vsRegistry = "SOFTWARE\\Microsoft\\VisualStudio"
        val vsKeys = Win32Integration.listRegKeys(Win32Registry.Hive.HKCU, vsRegistry)
        for (vs in vsKeys) {
            // Version keys from 14.0 up use the newer MRUItems layout, e.g. "16.0" reads the Items
            // subkey while "12.0" reads ProjectMRUList.
            val isNew = vs14 <= BuildNumber(vs)
            // The two layouts also differ in the separator searched for below, a single "|" for
            // new keys and "||" for old ones.
            val key = if (isNew) "$vsRegistry\\$vs\\MRUItems\\{a9c4a31f-f9cb-47a9-abc0-49ce82d0b3ac}\\Items"
            else "$vsRegistry\\$vs\\ProjectMRUList"
            val values = Win32Integration.listRegValues(Win32Registry.Hive.HKCU, key)

            for (name in values) {
                // Values that can't be read as strings are skipped.
                val value = Win32Integration.readRegValue(Win32Registry.Hive.HKCU, key, name) ?: continue
                var fileName = value
                // MRU entries may carry extra data after the separator
                val splitIndex = fileName.indexOf(if (isNew) "|" else "||")
                // Requiring an index above zero keeps the whole value when there is no separator
                // or it comes first, e.g. "C:\p\App.sln|x" becomes "C:\p\App.sln".
                if (splitIndex > 0) {
                    fileName = fileName.substring(0, splitIndex)
                }
                if (!fileName.endsWith(".sln", ignoreCase = true)) {
                    Logger.info("file name in registry value $name key $key doesn't end with '.sln', skipping")
                    continue
                }
                // Registry paths may contain environment variables; only the expanded form is
                // checked and used.
                val expandedFileName = fileName.expandEnvironmentVariables()
                if (fileName != expandedFileName) {
                    Logger.info("expanded file name $fileName to $expandedFileName")
                }
                val project = File(expandedFileName)
                if (!project.isAbsolute) {
                    Logger.info("file path $expandedFileName in registry value $name key $key isn't absolute, skipping")
                    continue
                }
                if (!project.exists()) {
                    Logger.info("file $expandedFileName in registry value $name key $key doesn't exist, skipping")
                    continue
                }

                // File.lastModified returns 0 for a missing file, so absent satellite files never
                // raise this time.
                var guessedAccessTime = project.lastModified()

                // satellite files next to the solution are updated when it is opened
                val exts = listOf(".sdf", ".suo", ".v12.suo")
                for (ext in exts) {
                    // For C:\p\App.sln this checks C:\p\App.sdf, C:\p\App.suo and
                    // C:\p\App.v12.suo. A solution time of 1000 and a .suo time of 5000 yield
                    // 5000.
                    val extFile = File("${project.canonicalFile.parent}${StandardPaths.getSeparator()}${project.nameWithoutExtension}$ext")
                    val extFileTime = extFile.lastModified()
                    if (extFileTime > guessedAccessTime) {
                        guessedAccessTime = extFileTime
                    }
                }

                Logger.debug(
                    "adding recent project file ${project.absolutePath} last access guessed time ${
                        Instant.fromEpochMilliseconds(
                            guessedAccessTime
                        ).toISOString()
                    }"
                )

                val localProject = LocalProject(
                    name = project.nameWithoutExtension,
                    path = project.absolutePath,
                    projectPath = project.absolutePath,
                    lastModified = Instant.fromEpochMilliseconds(guessedAccessTime)
                )

                val instances = mutableListOf<OpenItem>()

                riders.forEach { (channelId, rider) ->
                    val tool = ToolInstance(rider.channel, rider.tool as InstalledTool)
                    instances += openItemHelper.getOpenItem(channelId, tool, localProject.lastModified)
                }

                riderStableApps?.let {
                    instances += openItemHelper.getOpenItem(
                        it.stableToolBuild,
                        localProject.lastModified
                    )
                }

                // The Rider open items are appended to any the project already carries rather than
                // replacing them.
                projects.add(
                    localProject.copy(newOpenItems = localProject.newOpenItems + instances)
                )
            }
        }

        // The same solution can be listed under several Visual Studio version keys, so the
        // collected list goes through mergeProjects before it is returned.
        return LocalProjectsHelper.mergeProjects(projects)
    }
}
