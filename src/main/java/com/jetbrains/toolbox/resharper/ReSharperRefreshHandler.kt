package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.resharper.model.InstalledDotNetTool
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import com.jetbrains.toolbox.resharper.model.reSharperExtension
import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import com.jetbrains.toolbox.resharper.vs.VisualStudioDetector
import com.jetbrains.toolbox.tools.model.ChildTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import okio.Path
import org.tinylog.kotlin.Logger
import java.util.Base64

class ReSharperRefreshHandler(
    private val dotNetToolDetector: DotNetToolDetector,
    private val visualStudioDetector: VisualStudioDetector,
    private val iconProvider: ExeIconProvider
) : ToolRefreshHandler {

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance? {
        // Display known ReSharper tools of the active hive and the Visual Studio
        // instances that have the ReSharper extension installed for the active hive/wave.

        val reSharperExtension =
            toolInstance.tool.reSharperExtension ?: return toolInstance

        val toolHive = reSharperExtension.hive

        val allTools = dotNetToolDetector.detectInstalledDotNetTools()

        // Plain equality, so a null hive on the tool matches only tools whose hive is also null.
        val hiveTools = allTools.filter { it.hive == toolHive }
        val knownTools = hiveTools
            .mapNotNull { installedDotNetTool -> (installedDotNetTool.tool as? InstalledDotNetTool.Tool.Known) }
            .sortedBy { it.shortName }

        Logger.info("${knownTools.size} known ReSharper tool(s) found with hive='$toolHive'")

        val vsInstances = getVisualStudioInstances(allTools, reSharperExtension)

        val vsChildTools = vsInstances.map { vsInstance ->
            ChildTool(
                title = vsInstance.displayName,
                icon = exeIcon(vsInstance.executablePath),
                executable = vsInstance.executablePath,
                arguments = if (toolHive.isNullOrEmpty()) emptyList() else listOf("/RootSuffix", toolHive)
            )
        }

        val knownChildTools = knownTools.map {
            ChildTool(
                    title = it.shortName,
                    icon = exeIcon(it.executable),
                    executable = it.executable,
                    arguments = it.arguments
            )
        }

        // Visual Studio entries come before the known tools in the list shown.
        val childTools = vsChildTools + knownChildTools

        return toolInstance.copy(tool = toolInstance.tool.copy(childTools = childTools))
    }

    // The exe's icon as the data URL a child tool carries.
    private fun exeIcon(executable: Path): DataUrl? = iconProvider.getExeIcon(executable)?.let {
        // Yields null when the provider finds no icon, otherwise the icon's media type and its
        // bytes as Base64.
        DataUrl(it.type.mediaType.presentation(), true, Base64.getEncoder().encodeToString(it.content))
    }

    private fun getVisualStudioInstances(
        allTools: Set<InstalledDotNetTool>,
        reSharperExtension: ReSharperToolExtension
    ): List<VisualStudioInstance> {

        val toolHive = reSharperExtension.hive
        // The wave is the active build's major version as an integer, and it is null when there is
        // no active build or the version is not numeric.
        val toolWave = reSharperExtension.activeBuild?.majorVersion()?.toIntOrNull()

        val reSharperExtensionTools = allTools
            .filter { it.tool is InstalledDotNetTool.Tool.ReSharperPlatform }

        val allVsInstances = visualStudioDetector.detectVisualStudioInstances()

        val hiveVsInstances = allVsInstances.filter { it.hive == toolHive }

        val vsInstances = hiveVsInstances
            .filter { vsInstance ->
                val hive = (vsInstance.instanceId?.let { "_$it" } ?: "") + vsInstance.hive

                reSharperExtensionTools.any {
                    // With no wave known, no instance passes, so the refresh lists no Visual
                    // Studio children.
                    it.hive == hive && toolWave != null && it.wave == toolWave
                }
            }
            .sortedByDescending { it.instanceId }

        Logger.info("${allVsInstances.size} Visual Studio instance(s) found => ${hiveVsInstances.size} " +
                "instance(s) with hive='$toolHive' => ${vsInstances.size} instance(s) " +
                "with installed ReSharper extension")

        return vsInstances
    }

    companion object
}
