/*
 * Connects a tool's settings model to the Xmx and data-folder entries in an IntelliJ channel
 * vmoptions file. generateModelSettingsSection reads that file and fills model.intellij with the
 * current Xmx, a default Xmx and a data location taken from the config and system path properties.
 * applyModelSettingsSection saves the channel settings first. It then re-reads the file and
 * rewrites only the values that differ from the model, calling ensureCorrectSettings after each
 * edit. Both methods find the file through the item's application directory.
 */
package com.jetbrains.toolbox.datamodel.settings

import com.jetbrains.toolbox.ChannelSettingsManagerBase
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.feed.IntelliJPlatformData
import com.jetbrains.toolbox.intellij.IntelliJSettings
import com.jetbrains.toolbox.intellij.editVmOptions
import com.jetbrains.toolbox.intellij.getChannelVmOptionsPath
import com.jetbrains.toolbox.intellij.getCommonDataFolder
import com.jetbrains.toolbox.intellij.LegacyVmOptionsEditor
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.tools.model.IntelliJModel
import java.io.File
import org.tinylog.kotlin.Logger

class IntelliJSettingsModelSectionProvider(private val channelSettings: ChannelSettingsManagerBase) :
    SettingsModelSectionProvider {

    override fun generateModelSettingsSection(
        item: LocalFeedItem,
        model: ToolSettingsModel,
        localEntries: List<ApplicationManagerModelLocalEntry>
    ) {
        // Items without IntelliJ platform data get no intellij section, and the model is left
        // unchanged.
        val platformData = item.feedItem.intelliJPlatform ?: return
        // Any failure while reading is only logged at debug level, so model.intellij keeps its
        // previous value.
        try {
            val activeVmOptions = getActiveVmOptions(item)
            val xmx = activeVmOptions.xmx
            // An empty feed default falls back to the Xmx in the platform's bundled vmoptions
            // text, and to "750m" if that text has none.
            val defaultXmx = platformData.defaultXmx.ifEmpty { getDefaultXmx(platformData) }
            val dataLocation = getDataLocation(activeVmOptions)
            model.intellij = IntelliJModel(xmx, defaultXmx, dataLocation)
        } catch (t: Throwable) {
            Logger.debug(t.message)
        }
    }

    /**
     * this file is likely located as:
     *
     * idea.config.path  ==>  <DataLoc>/config
     * idea.system.path  ==>  <DataLoc>/system
     * idea.log.path     ==>  <DataLoc>/system/log
     */
    private fun getDataLocation(vmoptions: LegacyVmOptionsEditor): String {
        // Only the config and system properties feed the result; idea.log.path is not read here.
        val ideaConfigPath = vmoptions.getSystemProperty("idea.config.path")
        val ideaSystemPath = vmoptions.getSystemProperty("idea.system.path")

        return getCommonDataFolder(ideaConfigPath, ideaSystemPath)
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        //always save channel settings
        val settings = channelSettings.loadChannelSettings(item)

        try {
            // Settings are written back even when the model has not changed; a failure is passed
            // to errorResult.
            channelSettings.saveChannelSettings(item, settings)
        } catch (t: Throwable) {
            errorResult("Unable to save channel settings: ${t.message}", t)
        }

        val channelVmoptionsPath = getChannelVmOptionsPath(item.applicationDir)
        if (!channelVmoptionsPath.exists()) {
            errorResult("channel_vmoptions_path does not exist at $channelVmoptionsPath")
        }

        // The current values come from the file on disk rather than from the model, so the
        // comparisons below see only real differences.
        val activeVmOptions = getActiveVmOptions(item)

        val oldXmx = activeVmOptions.xmx
        val intellijModel = model.intellij
        // Without an intellij section nothing more is edited, although the channel settings have
        // already been saved.
        if (intellijModel == null) {
            return
        }

        // A null xmx means the default applies; for example, xmx null with default "750m" writes
        // "750m" unless the file already holds it.
        val newXmx = intellijModel.xmx ?: intellijModel.defaultXmx

        if (oldXmx != newXmx) {
            Logger.info("Xmx changed from $oldXmx to $newXmx")
            editVmOptions(channelVmoptionsPath, editor = { editor ->
                editor.xmx = newXmx
            })
            // This runs after each edit, so it runs twice when both Xmx and the data location
            // change.
            IntelliJSettings.ensureCorrectSettings(item)
        }

        // The old location comes from the options read before any edit in this call.
        val oldDataLoc = getDataLocation(activeVmOptions)
        val newDataLoc = intellijModel.dataLocation

        if (oldDataLoc != newDataLoc) {
            Logger.info("Data location changed from $oldDataLoc to $newDataLoc")

            editVmOptions(channelVmoptionsPath, editor = { editor ->
                val formattedNewPath = newDataLoc.trim().removeSuffix("/")
                if (formattedNewPath.isEmpty()) {
                    editor.removeSystemProperty("idea.config.path")
                    editor.removeSystemProperty("idea.system.path")
                    editor.removeSystemProperty("idea.log.path")
                } else {
                    // The folders config, system and system/log are placed under the chosen root,
                    // the same layout that getDataLocation reads back.
                    editor.setSystemProperty(
                        "idea.config.path",
                        toNativeSeparatorsInVmOptions(File("$formattedNewPath/config"))
                    )
                    editor.setSystemProperty(
                        "idea.system.path",
                        toNativeSeparatorsInVmOptions(File("$formattedNewPath/system"))
                    )
                    editor.setSystemProperty(
                        "idea.log.path",
                        toNativeSeparatorsInVmOptions(File("$formattedNewPath/system/log"))
                    )
                }
            })
            IntelliJSettings.ensureCorrectSettings(item)
        }
    }

    /**
     * The file is read fresh on every call; nothing is cached between generate and apply.
     */
    private fun getActiveVmOptions(localItem: LocalFeedItem): LegacyVmOptionsEditor {
        val channelVmoptionsPath = getChannelVmOptionsPath(localItem.applicationDir)
        return LegacyVmOptionsEditor.readVmOptions(channelVmoptionsPath)
    }

    private fun getDefaultXmx(platformData: IntelliJPlatformData): String {
        val vmoptionsContent = platformData.vmoptionsContent
        val editor = LegacyVmOptionsEditor.fromString(vmoptionsContent)
        val xmx = editor.xmx

        if (xmx == null) {
            Logger.info("No xmx value in intellij platform data, default vm options content: $vmoptionsContent")
            return "750m"
        }

        return xmx
    }

    companion object {
        /**
         * A missing file is only logged; it is not created before the editor is opened.
         */
        fun openChannelVmOptionsFile(entry: ApplicationManagerModelLocalEntry, osIntegrationManager: OSIntegrationManager) {
            val channelVmOptionsPath = getChannelVmOptionsPath(entry.localItem.applicationDir)

            if (!channelVmOptionsPath.exists()) {
                Logger.error("Channel vmoptions file does not exist: $channelVmOptionsPath")
                return
            }

            osIntegrationManager.editFile(channelVmOptionsPath.absolutePath)
        }

        /**
         * canonicalPath resolves relative parts first; on Windows each backslash is then doubled,
         * so C:\a becomes C:\\a.
         */
        fun toNativeSeparatorsInVmOptions(path: File): String =
            if (OS.isWindows) path.canonicalPath.replace("\\", "\\\\") else path.canonicalPath
    }
}
