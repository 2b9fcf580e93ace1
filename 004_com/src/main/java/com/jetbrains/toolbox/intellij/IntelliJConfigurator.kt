/*
 * For IntelliJ-based tools, brings a tool instance up to date after install, update, reconfigure
 * or refresh. All four entry points funnel into configure, which first fills in the major version,
 * default config directories, embedded client and product code. It then edits the .vmoptions file
 * to guarantee a heap size and a property naming the toolbox executable, and applies the
 * enterprise policy on unmanaged installations. Finally it stores the resulting Xmx and IDE
 * directories in the channel and tool extensions. Config directories come from the exact build's
 * metadata or are guessed by swapping version names in the stable build's paths.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.withExtension
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import okio.Path
import org.tinylog.kotlin.Logger

internal class IntelliJConfigurator(
    private val availableTools: AvailableToolsFacade,
    private val vmOptionsManager: VmOptionsManager,
    private val systemInfoProvider: SystemInfoProvider,
    private val executablePathProvider: ExecutablePathProvider,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) : ToolInstallConfigurator, ToolReconfigurator, ToolRefreshHandler, ToolUpdateConfigurator {
    override val priority: ToolConfigurator.Priority
        get() = ToolConfigurator.Priority.HIGH

    /**
     * Declares the side effect this configurator runs after; configure needs vmoptionsPath and
     * logs an error and stops early when it is null.
     */
    override val runAfter: List<SideEffect>
        get() = listOf(VmOptionsFileLocationSideEffect)

    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance =
        configure(toolInstance, shouldResetPortFile = false)

    override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance =
        configure(toolInstance, shouldResetPortFile = false)

    override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance =
        configure(toolInstance, shouldResetPortFile = false)

    /**
     * The notification token and port file properties are cleared only when the update moved the
     * .vmoptions file, i.e. the new and previous instances report different vmoptionsPath values.
     */
    override suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance {
        return configure(
            toolInstance = toolInstance,
            shouldResetPortFile = toolInstance.vmoptionsPath != previousToolInstance.vmoptionsPath
        )
    }

    /**
     * Returns the instance untouched for tools that are not IntelliJ-based, so the configurator is
     * safe to register for every tool.
     */
    private suspend fun configure(toolInstance: ToolInstance, shouldResetPortFile: Boolean): ToolInstance {
        val toolsProvider = availableTools.tools
        if (!toolsProvider.checkIsIntellijBased(toolInstance.tool.toolId)) {
            return toolInstance
        }

        val buildsProvider = availableTools.builds
        // Takes the first build matching product code, channel and build number; when none
        // matches, build is null and withEmbeddedClient leaves the instance unchanged.
        val build = buildsProvider
            .loadToolBuilds(
                productCode = toolInstance.tool.toolId,
                channelId = toolInstance.tool.versionName,
                buildNumber = toolInstance.tool.buildNumber
            )
            .firstOrNull()

        // Must run before detectDefaultConfigDirectories, which reads tool.majorVersion to resolve
        // the version name and returns null without it.
        val versionedToolInstance = toolInstance.withUpdatedVersion()
        val defaultConfigDirectories = detectDefaultConfigDirectories(versionedToolInstance)
        val productCode = toolsProvider.loadToolProductCode(toolInstance.tool.toolId)
        // withProductCode is applied last; it carries over the config directories and defaultXmx
        // already set on the extension.
        var newToolInstance = versionedToolInstance
            .withEmbeddedClient(build?.build?.embeddedClient, toolInstance.getLaunchCommand())
            .withDefaultConfigDirs(defaultConfigDirectories)
            .withProductCode(productCode = productCode)
        // On a null path, the tool metadata updates above are kept but no vmoptions are edited and
        // no Xmx or directories are stored.
        val vmoptionsPath = newToolInstance.vmoptionsPath ?: run {
            Logger.error(".vmoptions file path is null for $newToolInstance")
            return newToolInstance
        }

        // The default heap is derived from the machine's total memory and also serves as the
        // minimum in the edit's validation rules.
        val defaultXmx = VmOption.createXmxOption(computeDefaultXmxForIntelliJ(systemInfoProvider.getTotalMemory()))
        val vmOptions = vmOptionsManager.edit(
            vmoptionsPath,
            VmOptionsManager.ValidationRules(defaultXmx)
        ) {
            ensureXmx(defaultXmx)
            // Records the absolute path of the running toolbox executable in the IDE's vmoptions.
            setSystemProperty("ide.managed.by.toolbox", executablePathProvider.getAbsolutePath())
            if (shouldResetPortFile) {
                removeSystemProperty("toolbox.notification.token")
                removeSystemProperty("toolbox.notification.portFile")
            }
        }

        val xmx = vmOptions.xmx
        val ideDirectories = vmOptions.getIDEDirectories()
        val settings = enterpriseToolboxSettingsProvider.settings.value
        val allowUnmanagedIdeInstallation = settings?.allowUnmanagedIdeInstallation

        // Unmanaged installation counts as allowed only when settings exist and the flag is
        // present and true; missing settings or a missing flag both mean not allowed.
        val unmanagedInstallationAllowed = settings != null
                && allowUnmanagedIdeInstallation != null
                && allowUnmanagedIdeInstallation.value

        if (!unmanagedInstallationAllowed) {
            // An instance whose enterprise channel extension is marked unmanaged is switched to
            // managed by rewriting that extension with isUnmanaged = false.
            val extension = enterpriseChannelExtensionModifier.enterprise(newToolInstance.channel)
            if (extension?.isUnmanaged == true) {
                val toolName = displayNameWithVersion(newToolInstance.channel, newToolInstance.tool)
                Logger.info("Unmanaged IDE installation is not allowed, $toolName will become managed")
                newToolInstance = newToolInstance.copy(
                    channel = enterpriseChannelExtensionModifier.withModifiedExtension(newToolInstance.channel) {
                        it.copyCustomized(isUnmanaged = false)
                    }
                )
            }
        }

        return newToolInstance.copy(
            channel = newToolInstance.channel.withExtension<IntelliJChannelExtension> {
                // Xmx is read from the edited options, so it reflects either the user's larger
                // value or the default written by ensureXmx.
                val xmxValue = xmx?.value
                // Re-read after the possible policy change above, so an instance just forced to
                // managed no longer keeps customized directories.
                val enterpriseExtension = enterpriseChannelExtensionModifier.enterprise(newToolInstance.channel)
                // Customized directories of an unmanaged installation are kept
                val currentIdeDirectories =
                    if (enterpriseExtension?.isUnmanaged == true && it?.ideDirectories?.isCustomized == true)
                        it.ideDirectories
                    else
                        ideDirectories
                (it ?: IntelliJChannelExtension()).copy(
                    xmx = xmxValue,
                    ideDirectories = currentIdeDirectories
                )
            },
            tool = newToolInstance.tool.withExtension<IntelliJToolExtension> {
                // Rebuilt on every run so defaultXmx always tracks the current memory-based
                // default, while config directories and product code are carried over.
                IntelliJToolExtension(it?.defaultConfigDirectories, defaultXmx.value, it?.productCode)
            },
        )
    }

    /**
     * The client launch command prefers an existing extension value, then the build's embedded
     * client command, then the instance's own launch command.
     */
    private fun ToolInstance.withEmbeddedClient(
        embeddedClient: AvailableBuild.EmbeddedClient?,
        launchCommand: Path?
    ): ToolInstance {
        if (embeddedClient == null)
            return this

        return copy(tool = tool.withExtension<ClientToolExtension> {
            ClientToolExtension(it?.clientLaunchCommand ?: embeddedClient.command ?: launchCommand)
        })
    }

    private fun ToolInstance.withProductCode(productCode: IntelliJProductCode?): ToolInstance {
        if (productCode == null)
            return this

        return copy(tool = tool.withExtension<IntelliJToolExtension> {
            IntelliJToolExtension(
                defaultConfigDirectories = it?.defaultConfigDirectories,
                defaultXmx = it?.defaultXmx ?: "",
                productCode = productCode.value
            )
        })
    }

    /**
     * Fills majorVersion only when it can be detected; an instance that already has one keeps it
     * unchanged.
     */
    private fun ToolInstance.withUpdatedVersion(): ToolInstance {
        val majorVersion = detectMajorVersion(this)
        if (majorVersion == null) return this;

        return copy(tool = tool.copy(majorVersion = majorVersion))
    }

    private fun detectMajorVersion(toolInstance: ToolInstance): ApplicationMajorVersion? =
        toolInstance.tool.majorVersion ?: detectMajorVersion(toolInstance.tool.buildNumber)

    /**
     * Worked example: build 231.9011 gives first component "231", so 231 / 10 = 23 and 231 % 10 =
     * 1, producing name "2023.1" and number 231000. Components that are not exactly three
     * characters, like "2023" or "95", or that are not numeric, yield null.
     */
    private fun detectMajorVersion(buildNumber: BuildNumber): ApplicationMajorVersion? {
        val firstBuildComponent = buildNumber.components.firstOrNull() ?: return null
        if (firstBuildComponent.length != 3) {
            return null
        }
        val majorVersion = try {
            firstBuildComponent.toInt()
        } catch (e: NumberFormatException) {
            return null
        }
        return ApplicationMajorVersion(
            "20${majorVersion / 10}.${majorVersion % 10}",
            majorVersion * 1000
        )
    }

    /**
     * Directories already on the extension win over the detected ones; defaultXmx falls back to an
     * empty string until configure sets the real value.
     */
    private fun ToolInstance.withDefaultConfigDirs(defaultConfigDirectories: DefaultConfigDirectories?): ToolInstance {
        if (defaultConfigDirectories == null)
            return this

        return copy(tool = tool.withExtension<IntelliJToolExtension> {
            IntelliJToolExtension(
                defaultConfigDirectories = it?.defaultConfigDirectories ?: defaultConfigDirectories,
                defaultXmx = it?.defaultXmx ?: ""
            )
        })
    }

    /**
     * Tries the exact build's metadata first, then guesses from the stable build; any failure
     * along the way yields null rather than an exception.
     */
    private suspend fun detectDefaultConfigDirectories(toolInstance: ToolInstance): DefaultConfigDirectories? {
        val toolId = toolInstance.tool.toolId
        val buildNumber = toolInstance.tool.buildNumber

        // Exact properties for a (build, toolId) pair is retrieved when it's available
        val currentBuilds = availableTools.builds.loadToolBuilds(
            productCode = toolId,
            buildNumber = buildNumber
        )

        // Zero or several matching builds both count as unknown and fall through to guessing.
        val configDirectoriesFromCurrentBuild = currentBuilds.singleOrNull()
            ?.build
            ?.intelliJProperties
            ?.defaultConfigDirectories

        if (configDirectoriesFromCurrentBuild != null) {
            return configDirectoriesFromCurrentBuild
        }

        // Without a resolvable version name for this instance there is nothing to substitute into
        // the reference paths.
        val ourToolVersionName = toolInstance.tool.majorVersion
            ?.resolveVersionName(toolId, toolInstance.tool.buildNumber)
            ?: return null

        // Builds older than 201 are not guessed
        if (buildNumber < BuildNumber("201")) {
            return null
        }

        // Config directories are not guessed for JetBrains Client
        if (toolId == WellKnownApplications.jetBrainsClient) {
            return null
        }

        // If the current build does not provide config directories,
        // they are derived from the stable build of the same tool

        val defaultBuild = try {
            Logger.debug("Trying to guess config directories for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            // A failure to load the stable build is logged and treated as no reference build.
            availableTools.builds.loadStableToolBuild(toolId)
        } catch (e: IllegalStateException) {
            Logger.warn(e, "Config directory guess failed")
            null
        } ?: return null

        return try {
            Logger.debug("Using ${defaultBuild.displayName} as reference for guessing config directories")
            val configDirectoriesFromDefaultBuild = defaultBuild.build.intelliJProperties?.defaultConfigDirectories
                ?: return null

            // The reference build's own version name is the text searched for in its paths.
            val defaultBuildVersionName = defaultBuild.version.majorVersion.resolveVersionName(
                toolId = toolId,
                buildNumber = defaultBuild.build.id,
            ) ?: return null

            Logger.debug("Using $ourToolVersionName as major version of ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
            // Each of the four paths has its first occurrence of the reference version name
            // replaced, e.g. "...IntelliJIdea2023.2" becomes "...IntelliJIdea2023.1". If any path
            // lacks the name, replaceFirstOrFail throws and the whole guess is dropped below.
            configDirectoriesFromDefaultBuild.copy(
                system = configDirectoriesFromDefaultBuild.system.replaceFirstOrFail(defaultBuildVersionName, ourToolVersionName),
                config = configDirectoriesFromDefaultBuild.config.replaceFirstOrFail(defaultBuildVersionName, ourToolVersionName),
                logs = configDirectoriesFromDefaultBuild.logs.replaceFirstOrFail(defaultBuildVersionName, ourToolVersionName),
                plugins = configDirectoriesFromDefaultBuild.plugins.replaceFirstOrFail(defaultBuildVersionName, ourToolVersionName),
            )
        } catch (e: IllegalStateException) {
            Logger.warn(e, "Config directory guess failed")
            null
        }
    }

    /**
     * For Android Studio the name is derived from the build number, e.g. build 223.x gives
     * "2022.3", instead of the major version's own name.
     */
    private fun ApplicationMajorVersion.resolveVersionName(toolId: ApplicationType, buildNumber: BuildNumber): String? {
        return if (toolId == WellKnownApplications.androidStudio) detectMajorVersion(buildNumber)?.name else name
    }

    /**
     * Keeps an existing Xmx that is at least the default; a smaller or missing one is replaced.
     * With a 2048m default, 4096m stays and 1024m becomes 2048m.
     */
    private fun VmOptionsEditor.ensureXmx(defaultXmx: VmOption.Xmx): VmOption.Xmx {
        xmx
            ?.takeIf { xmx -> xmx.compareTo(defaultXmx) >= 0 }
            ?.let { xmx ->
                return xmx
            }

        applyVmOption(defaultXmx)
        return defaultXmx
    }

    companion object {
        /**
         * Replaces only the first occurrence. A missing substring raises IllegalStateException
         * through error, which detectDefaultConfigDirectories catches and turns into null.
         */
        internal fun PathWithVariables.replaceFirstOrFail(
            oldValue: String,
            newValue: String
        ): PathWithVariables {
            if (!value.contains(oldValue)) {
                error("Path substitution is impossible. '$value' doesn't contain substring '$oldValue'")
            }
            return PathWithVariables(value.replaceFirst(oldValue, newValue))
        }
    }
}
