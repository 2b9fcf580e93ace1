/*
 * Keeps an IntelliJ tool's .vmoptions file in step with its channel's IntelliJ extension settings.
 * Construction starts collecting every tool-manager transition through TransitionCollector into
 * updateVmOptions. applySettings takes the same path for explicit changes by building the target
 * instance itself. updateVmOptions compares old and new extensions and may delete a
 * custom-location file when switching back to the default location. It then logs the differences
 * and edits the file through VmOptionsManager, with the tool's default -Xmx as a validation rule.
 */
package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.absolutePath
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class VmOptionsUpdater(
    private val vmOptionsManager: VmOptionsManager,
    toolManager: ToolManager,
    private val executablePathProvider: ExecutablePathProvider,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) : IntelliJSettingsUpdater {

    /**
     * Collection runs in the supplied scope until it is cancelled, so transitions are handled from
     * construction onward with no further call.
     */
    init {
        coroutineScope.launch {
            toolManager.transitions.collect(TransitionCollector(this@VmOptionsUpdater))
        }
    }

    override suspend fun applySettings(
        toolInstance: ToolInstance,
        defaultVmOptionsLocation: Boolean,
        xmx: String?,
        ideDirectories: IDEDirectories
    ) {
        // Only IntelliJChannelExtension entries are replaced with copies carrying the new values;
        // other extensions pass through unchanged and in order.
        val channelSettings =
            toolInstance.channel
                .copy(extensions = toolInstance.channel.extensions.map {
                    if (it !is IntelliJChannelExtension) {
                        return@map it
                    }

                    it.copy(
                        defaultVmOptionsLocation = defaultVmOptionsLocation,
                        xmx = xmx,
                        ideDirectories = ideDirectories,
                    )
                })
        val updatedInstance = toolInstance.copy(channel = channelSettings)
        // The untouched instance is passed as from, so settings equal to the current ones make
        // updateVmOptions return without editing anything.
        updateVmOptions(from = toolInstance, to = updatedInstance)
    }

    internal suspend fun updateVmOptions(from: ToolInstance, to: ToolInstance) {
        val tool = to.tool
        val newValue = to.channel.intellij ?: return

        val oldValue = from.channel.intellij
        // Equal extensions mean nothing changed and the file is left alone; a missing old
        // extension always counts as a change.
        if (oldValue == newValue) return

        val vmoptionsPath = to.vmoptionsPath ?: return
        val oldLocation = from.vmoptionsPath

        // The previous file is deleted only when moving from a custom location to the default one;
        // other moves leave it in place.
        if (vmoptionsPath != oldLocation) {
            Logger.info("Changed .vmoptions file location: $oldLocation -> $vmoptionsPath")

            if (from.channel.intellij?.defaultVmOptionsLocation == false
                && to.channel.intellij?.defaultVmOptionsLocation == true
                && oldLocation != null
            ) {
                // Remove old .vmoptions file if it was stored outside default settings path
                fileSystem.delete(oldLocation)
            }
        }

        logChanges(vmoptionsPath, oldValue, newValue)

        // Null when the tool defines no default -Xmx (a blank one included).
        val defaultXmx = tool.intellijExtension?.defaultXmx?.takeIf { it.isNotBlank() }?.let { VmOption.createXmxOption(it) }
        val rules = VmOptionsManager.ValidationRules(defaultXmx)

        // -Xmx is applied only when a value is set, so a null xmx makes no -Xmx change in this
        // block.
        vmOptionsManager.edit(vmoptionsPath, rules) {
            newValue.xmx?.let { value ->
                applyVmOption(VmOption.createXmxOption(value))
            }

            setSystemProperty("ide.managed.by.toolbox", executablePathProvider.absolutePath)

            val ijProperties = newValue.ideDirectories.asPropertyToPathMap()
            // Each listed property is either set from the new directories or removed, so
            // directories cleared in the settings also disappear from the file.
            for (property in ideaDirectoryPathProperties) {
                val value = ijProperties[property]
                if (value != null) {
                    setSystemProperty(property, value.value)
                } else {
                    removeSystemProperty(property)
                }
            }
        }
    }

    /**
     * Logs only the fields that differ; with no old extension the previous values print as null.
     */
    private fun logChanges(
        vmoptionsPath: Path,
        oldValue: IntelliJChannelExtension?,
        newValue: IntelliJChannelExtension
    ) {
        Logger.debug("==Updated '$vmoptionsPath'==")

        val oldXmx = oldValue?.xmx
        val newXmx = newValue.xmx
        if (oldXmx != newXmx) {
            Logger.debug("-Xmx: $oldXmx -> $newXmx")
        }

        val oldIDEDirectories = oldValue?.ideDirectories
        val newIDEDirectories = newValue.ideDirectories
        if (oldIDEDirectories != newIDEDirectories) {
            Logger.debug("IDE directories: $oldIDEDirectories -> $newIDEDirectories")
        }

        Logger.debug("=".repeat(80))
    }
}
