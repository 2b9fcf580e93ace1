/*
 * Watches tool-manager transitions and rewrites the .vmoptions file of each installed tool whose
 * IntelliJ channel settings changed. The collector started at construction compares the .vmoptions
 * path before and after each transition. It deletes the old file when the channel moves from a
 * custom location to the default one. It then logs the setting differences and opens an edit
 * session on the new path. That session applies the heap size, records the Toolbox executable
 * path, and either points the IDE directory properties at the data location or strips them.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

internal class VmOptionsUpdater(
    vmOptionsManager: VmOptionsManager,
    toolManager: ToolManager,
    executablePathProvider: ExecutablePathProvider,
    fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) {

    init {
        // Transitions are handled one at a time, in the order collect delivers them, for as long
        // as coroutineScope stays active.
        coroutineScope.launch {
            toolManager.transitions.collect { (from, to) ->
                val tool = to.tool as? InstalledTool ?: return@collect
                val vmOptionsPath = getVmoptionsPath(ToolInstance(to.channel, tool)) ?: return@collect
                // The old path is null when the previous state was not an installed tool, so a
                // fresh install always counts as a location change.
                val oldVmOptionsPath = from.tool.let {
                    if (it is InstalledTool) {
                        getVmoptionsPath(ToolInstance(from.channel, it))
                    } else null
                }
                if (vmOptionsPath != oldVmOptionsPath) {
                    Logger.info("Changed .vmoptions file location: $oldVmOptionsPath -> $vmOptionsPath")
                    // Deletion needs an explicit false before and an explicit true after; a null
                    // intellij extension on either side blocks it, because null == false is false.
                    if (from.channel.intellij?.defaultVmOptionsLocation == false && to.channel.intellij?.defaultVmOptionsLocation == true && oldVmOptionsPath != null) {
                        fileSystem.delete(oldVmOptionsPath)
                    }
                }

                val newValue = to.channel.intellij ?: return@collect
                val oldValue = from.channel.intellij
                // This check comes after the location handling, so a path change with unchanged
                // settings still deletes the old file but skips the edit.
                if (oldValue == newValue) return@collect
                logChanges(vmOptionsPath, oldValue, newValue)
                // The default heap size becomes the platform's default options string, or an empty
                // string when the tool defines no default -Xmx.
                val defaultXmx = tool.intellijExtension
                    ?.defaultXmx
                    ?.let { VmOption.createXmxOption(it) }
                    ?.toString()
                val platform = IntelliJPlatformData(
                    defaultVmOptions = defaultXmx.orEmpty()
                )
                vmOptionsManager.edit(vmOptionsPath, platform) {
                    // A null xmx leaves whatever -Xmx line the file already has.
                    newValue.xmx?.let { xmx ->
                        applyVmOption(VmOption.createXmxOption(xmx))
                    }

                    // update vmoptions with Toolbox App path
                    setSystemProperty("ide.managed.by.toolbox", executablePathProvider.absolutePath)

                    val newLocation = newValue.dataLocation
                    // With a data location D, each property is set to D resolved against its
                    // directory name, with the result normalized.
                    if (newLocation != null) {
                        // change location of directories
                        getIdeaDirectories().forEach { (property, directoryName) ->
                            setSystemProperty(property, newLocation.resolve(directoryName, true).toString())
                        }
                    } else {
                        // only remove idea.x.path properties if a data location is currently set in vmoptions
                        val currentLocation = getDataLocation()
                        if (currentLocation != null) {
                            getIdeaDirectories().keys.forEach { removeSystemProperty(it) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only fields that differ are logged; a null oldValue shows as null on the old side, and the
     * closing rule line is always written.
     */
    internal fun logChanges(
        vmoptionsPath: Path,
        oldValue: IntelliJChannelExtension?,
        newValue: IntelliJChannelExtension,
    ) {
        Logger.debug("==Updated '$vmoptionsPath'==")

        val oldXmx = oldValue?.xmx
        val newXmx = newValue.xmx
        if (oldXmx != newXmx) {
            Logger.debug("-Xmx: $oldXmx -> $newXmx")
        }

        val oldLocation = oldValue?.dataLocation
        val newLocation = newValue.dataLocation
        if (oldLocation != newLocation) {
            Logger.debug("Data location: $oldLocation -> $newLocation")
        }
        Logger.debug("=".repeat(80))
    }
}
