/*
 * Rewrites a tool's .vmoptions file when its IntelliJ channel settings change. Two paths lead to
 * updateVmOptions: transitions streamed from ToolManager through TransitionCollector, and
 * applySettings calls that build the new state themselves. updateVmOptions compares old and new
 * settings, may delete a relocated file, logs the differences, then edits the file through
 * VmOptionsManager with the tool's default Xmx as a validation rule.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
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

/**
 * Vm options updater should update .vmoptions on specific user settings changes.
 */
class VmOptionsUpdater(
    private val vmOptionsManager: VmOptionsManager,
    toolManager: ToolManager,
    private val executablePathProvider: ExecutablePathProvider,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) : IntelliJSettingsUpdater {
    init {
        // The collection runs in the given scope for as long as that scope lives, so constructing
        // the updater starts observation with no further call.
        coroutineScope.launch {
            toolManager.observeTransitions(TransitionCollector(this@VmOptionsUpdater))
        }
    }

    override suspend fun applySettings(
        toolInstance: ToolInstance,
        defaultVmOptionsLocation: Boolean,
        xmx: String?,
        dataLocation: Path?,
    ) {
        with(toolInstance.channel) {
            // Only IntelliJ extensions receive the new values; every other extension is kept
            // unchanged in the copied channel.
            val extensions = extensions.map { ex ->
                if (ex is IntelliJChannelExtension) ex.copy(defaultVmOptionsLocation, xmx, dataLocation) else ex
            }
            // Comparing the unchanged instance with its modified copy reuses the same update path
            // as real transitions.
            updateVmOptions(
                toolInstance,
                toolInstance.copy(channel = copy(extensions = extensions))
            )
        }
    }

    internal suspend fun updateVmOptions(from: ToolInstance, to: ToolInstance) {
        val tool = to.tool as? InstalledTool ?: return
        val newValue = to.channel.intellij ?: return
        val oldValue = from.channel.intellij
        // Equal settings mean there is nothing to write, so repeated transitions with the same
        // values leave the file untouched.
        if (oldValue == newValue) {
            return
        }
        val vmOptionsPath = to.vmoptionsPath ?: return

        from.vmoptionsPath.let { oldVmOptionsPath ->
            if (vmOptionsPath != oldVmOptionsPath) {
                Logger.info("Changed .vmoptions file location: $oldVmOptionsPath -> $vmOptionsPath")
                from.channel.intellij?.let { old ->
                    if (!old.defaultVmOptionsLocation) {
                        to.channel.intellij?.let { new ->
                            if (new.defaultVmOptionsLocation) {
                                oldVmOptionsPath?.let { fileSystem.delete(it) }
                            }
                        }
                    }
                }
            }
        }

        logChanges(vmOptionsPath, oldValue, newValue)

        val defaultXmx = tool.intellijExtension?.defaultXmx?.let { VmOption.createXmxOption(it) }
        vmOptionsManager.edit(vmOptionsPath, VmOptionsManager.ValidationRules(defaultXmx)) {
            newValue.xmx?.let { applyVmOption(VmOption.createXmxOption(it)) }
            // Written on every edit, whatever else changed, pointing the IDE at this executable's
            // absolute path.
            setSystemProperty("ide.managed.by.toolbox", executablePathProvider.absolutePath)

            newValue.dataLocation?.let { location ->
                for ((key, dir) in ideaDirectories) {
                    setSystemProperty(key, location.resolve(dir, normalize = true).toString())
                }
            } ?: run {
                val state = dataLocation
                state?.let {
                    for (key in ideaDirectories.keys) {
                        removeSystemProperty(key)
                    }
                }
            }
        }
    }

    /**
     * Writes debug lines only for the Xmx and data location values that differ, framed by a header
     * and an 80-character rule.
     */
    private fun logChanges(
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
