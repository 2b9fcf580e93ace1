/*
 * Fills in IntelliJ-specific metadata for a tool instance after install, update, reconfigure and
 * refresh, with all four entry points sharing one private configure routine. Configure looks up
 * the tool info and the exact build in the available-tools facade. It derives a major version from
 * the build number when one is missing, resolves default config directories from the build or by
 * adapting the last stable build's paths, and merges client and IntelliJ extensions onto the tool.
 * It then edits the .vmoptions file and copies the resulting Xmx and IDE directories into the
 * channel's IntelliJ extension. It can also switch an unmanaged enterprise channel to managed, and
 * returns a new instance built through copy calls.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.intellij.vmoptions.vmoptionsPath
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launchCommand
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import org.tinylog.kotlin.Logger

/**
 * Acts as install, update, reconfigure and refresh configurator at once, so every lifecycle hook
 * produces the same extension layout; the enterprise collaborators only decide whether an
 * unmanaged channel may stay unmanaged.
 */
class IntelliJConfigurator(
    private val availableTools: AvailableToolsFacade,
    private val vmOptionsManager: VmOptionsManager,
    private val systemInfoProvider: SystemInfoProvider,
    private val executablePathProvider: ExecutablePathProvider,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier
) : ToolInstallConfigurator, ToolReconfigurator, ToolRefreshHandler, ToolUpdateConfigurator {

    override val priority: ToolConfigurator.Priority get() = ToolConfigurator.Priority.HIGH

    /**
     * Declares ordering against the side effect tied to the .vmoptions file location, which
     * configure later reads through vmoptionsPath.
     */
    override val runAfter: List<SideEffect> get() = listOf(VmOptionsFileLocationSideEffect)

    /**
     * Refresh, reconfigure and install never clear the notification properties; only an update can
     * request that.
     */
    override suspend fun onRefresh(toolInstance: ToolInstance) = configure(toolInstance, shouldResetPortFile = false)

    override suspend fun reconfigure(toolInstance: ToolInstance) = configure(toolInstance, shouldResetPortFile = false)

    override suspend fun configureAfterInstall(toolInstance: ToolInstance) = configure(toolInstance, shouldResetPortFile = false)

    override suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance {
        val previousToolVmOptionsPath = previousToolInstance.vmoptionsPath
        val currentToolVmOptionsPath = toolInstance.vmoptionsPath
        // The port file reset is requested only when the .vmoptions path differs between the old
        // and new instance, so the new file does not keep the token and port file entries.
        return configure(toolInstance, currentToolVmOptionsPath != previousToolVmOptionsPath)
    }

    /**
     * Steps run in a fixed order: major version first, because guessing config directories reads
     * it from the updated instance, and the .vmoptions edit last, because the channel data is
     * taken from its result.
     */
    private suspend fun configure(toolInstance: ToolInstance, shouldResetPortFile: Boolean = false): ToolInstance {
        val toolInfo = availableTools.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(toolInstance.tool.toolId))

        // Tools without tool info or without intelliJProperties are returned untouched, so
        // non-IntelliJ tools pass through every hook unchanged.
        if (toolInfo?.intelliJProperties == null) {
            return toolInstance
        }

        // Matches on tool id, build number and version name; when no build matches, the embedded
        // client step below is skipped.
        val availableBuild = availableTools.builds
            .queryBuildOrNull(BuildPredicate.Single.Specific(toolInstance.tool.toolId, toolInstance.tool.buildNumber, toolInstance.tool.versionName))
            ?.build

        // Shadows the parameter so each step can replace it with an updated copy.
        var toolInstance = toolInstance

        detectMajorVersion(toolInstance)?.let { majorVersion ->
            toolInstance = toolInstance.copy(tool = toolInstance.tool.copy(majorVersion = majorVersion))
        }

        val defaultConfigDirectories = detectDefaultConfigDirectories(toolInstance)
        // Repeats the lookup by the same tool id, so it yields the same info as above, or null if
        // it has no product code.
        val productCode = availableTools.tools.queryToolInfoOrNull(ToolPredicate.ByToolId(toolInstance.tool.toolId))?.intelliJProperties?.productCode

        availableBuild?.embeddedClient?.let { embeddedClientInfo ->
            val fallbackClientLaunchCommand = embeddedClientInfo.command ?: toolInstance.launchCommand

            toolInstance = toolInstance.copy(
                tool = if (toolInstance.tool.extensions.any { it is ClientToolExtension }) {
                    toolInstance.tool.copy(
                        extensions = toolInstance.tool.extensions.map {
                            when (it) {
                                is ClientToolExtension ->
                                    ClientToolExtension(
                                        clientLaunchCommand = it.clientLaunchCommand ?: fallbackClientLaunchCommand
                                    )

                                else -> it
                            }
                        }
                    )
                } else {
                    toolInstance.tool.copy(
                        extensions = toolInstance.tool.extensions + ClientToolExtension(
                            clientLaunchCommand = fallbackClientLaunchCommand
                        )
                    )
                }
            )
        }

        // Directories already stored on the extension win over detected ones; a null defaultXmx
        // becomes an empty string here and is overwritten at the end.
        if (defaultConfigDirectories != null) {
            toolInstance = toolInstance.copy(
                tool = if (toolInstance.tool.extensions.any { it is IntelliJToolExtension }) {
                    toolInstance.tool.copy(
                        extensions = toolInstance.tool.extensions.map {
                            when (it) {
                                is IntelliJToolExtension -> IntelliJToolExtension(
                                    defaultConfigDirectories = it.defaultConfigDirectories ?: defaultConfigDirectories,
                                    defaultXmx = it.defaultXmx ?: "",
                                    productCode = it.productCode,
                                )

                                else -> it
                            }
                        }
                    )
                } else {
                    toolInstance.tool.copy(
                        extensions = toolInstance.tool.extensions + IntelliJToolExtension(
                            defaultConfigDirectories = defaultConfigDirectories,
                            defaultXmx = ""
                        )
                    )
                }
            )
        }

        // Unlike directories, the product code from the tool info always replaces whatever the
        // extension held.
        if (productCode != null) {
            toolInstance = toolInstance.copy(
                tool = if (toolInstance.tool.extensions.any { it is IntelliJToolExtension }) {
                    toolInstance.tool.copy(
                        extensions = toolInstance.tool.extensions.map {
                            when (it) {
                                is IntelliJToolExtension -> IntelliJToolExtension(
                                    defaultConfigDirectories = it.defaultConfigDirectories,
                                    defaultXmx = it.defaultXmx ?: "",
                                    productCode = productCode
                                )

                                else -> it
                            }
                        }
                    )
                } else {
                    toolInstance.tool.copy(
                        extensions = toolInstance.tool.extensions + IntelliJToolExtension(
                            defaultConfigDirectories = null,
                            defaultXmx = "",
                            productCode = productCode
                        )
                    )
                }
            )
        }

        // Without a .vmoptions path the tool extension changes made so far are returned, but the
        // channel is not updated and defaultXmx stays at its placeholder.
        val vmoptionsPath = toolInstance.vmoptionsPath ?: run {
            Logger.error(".vmoptions file path is null for $toolInstance")
            return toolInstance
        }

        // The default heap size is derived from total system memory and passed both to the edit
        // and to its validation rules.
        val defaultXmx = VmOption.createXmxOption(computeDefaultXmxForIntelliJ(systemInfoProvider.totalMemory))

        // The edit block raises Xmx to at least the default and records the absolute path of the
        // running executable in the ide.managed.by.toolbox system property.
        val editResult = vmOptionsManager.edit(vmoptionsPath, VmOptionsManager.ValidationRules(defaultXmx)) {
            ensureXmx(this, defaultXmx)

            setSystemProperty("ide.managed.by.toolbox", executablePathProvider.getAbsolutePath())

            // Removing both properties after a path change forces them to be written afresh rather
            // than carried over.
            if (shouldResetPortFile) {
                removeSystemProperty("toolbox.notification.token")
                removeSystemProperty("toolbox.notification.portFile")
            }
        }

        // Xmx and IDE directories come from the edited file, not from the computed default, so a
        // larger user-set Xmx is preserved.
        val xmx = editResult.xmx
        val ideDirectories = editResult.getIDEDirectories()

        val allowUnmanagedIdeInstallation = enterpriseToolboxSettingsProvider.settings.value?.allowUnmanagedIdeInstallation
        // A missing settings value or missing flag counts as not allowed, so by default unmanaged
        // channels are converted.
        val isUnmanagedIdeInstallationAllowed = allowUnmanagedIdeInstallation?.value ?: false
        if (!isUnmanagedIdeInstallationAllowed) {
            val enterpriseInfo = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
            if (enterpriseInfo?.isUnmanaged == true) {
                Logger.info("Unmanaged IDE installation is not allowed, ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)} will become managed")

                // Only the isUnmanaged flag is changed, through the enterprise extension
                // modifier's copy.
                toolInstance = toolInstance.copy(
                    channel = enterpriseChannelExtensionModifier.withModifiedExtension(
                        toolInstance.channel
                    ) { it.copyCustomized(isUnmanaged = false) }
                )
            }
        }

        val channel = if (toolInstance.channel.extensions.any { it is IntelliJChannelExtension }) {
            toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions.map {
                    when (it) {
                        is IntelliJChannelExtension ->
                            it.copy(
                                xmx = xmx?.value,
                                // Unmanaged installations keep their own customized directories
                                ideDirectories = if (enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)?.isUnmanaged == true) {
                                    // An unmanaged channel keeps stored directories only if they
                                    // are marked customized; otherwise the file's directories are
                                    // used.
                                    it.ideDirectories?.takeIf { it.isCustomized } ?: ideDirectories
                                } else {
                                    ideDirectories
                                }
                            )

                        else -> it
                    }
                }
            )
        } else {
            // A channel without an IntelliJ extension gets a fresh one holding the file's Xmx and
            // directories.
            toolInstance.channel.copy(
                extensions = toolInstance.channel.extensions + IntelliJChannelExtension().copy(
                    xmx = xmx?.value,
                    ideDirectories = ideDirectories
                )
            )
        }

        return toolInstance.copy(
            channel = channel,
            tool = toolInstance.tool.copy(
                extensions = toolInstance.tool.extensions.withDefaultXmx(defaultXmx.value)
            )
        )
    }

    /**
     * An existing major version is kept; only a missing one is derived from the build number.
     */
    private fun detectMajorVersion(
        toolInstance: ToolInstance,
    ): ApplicationMajorVersion? {
        if (toolInstance.tool.majorVersion != null) {
            return toolInstance.tool.majorVersion
        }
        return detectMajorVersion(toolInstance.tool.buildNumber)
    }

    // A three-digit branch number maps to a release name, e.g. 231 -> 2023.1
    private fun detectMajorVersion(
        build: BuildNumber
    ): ApplicationMajorVersion? {
        // Takes the first build number component, e.g. "231" from 231.9011.34; a component that is
        // missing, not three characters long, or not an integer gives null.
        val majorVersionNumber = build.components.firstOrNull() ?: return null
        if (majorVersionNumber.length != 3) {
            return null
        }

        val majorVersionNumberAsInt = try {
            majorVersionNumber.toInt()
        } catch (e: NumberFormatException) {
            return null
        }
        // For 231: 231 / 10 = 23 and 231 % 10 = 1, giving "2023.1", with numeric value 231 * 1000
        // = 231000.
        val majorVersion = "20${majorVersionNumberAsInt / 10}.${majorVersionNumberAsInt % 10}"
        val majorVersionNumeric = majorVersionNumberAsInt * 1000
        return ApplicationMajorVersion(majorVersion, majorVersionNumeric)
    }

    /**
     * Uses the exact build's own directories when the feed has them (matched without version
     * name), and otherwise tries a guess.
     */
    private suspend fun detectDefaultConfigDirectories(
        toolInstance: ToolInstance
    ): DefaultConfigDirectories? {
        val toolId = toolInstance.tool.toolId
        val buildNumber = toolInstance.tool.buildNumber

        // Derives the directories from the last stable build by swapping its major version in the paths
        suspend fun guessDefaultConfigDirectories(): DefaultConfigDirectories? {
            // Guessing needs a major version, a build of at least 201 and a tool other than the
            // JetBrains client; any miss returns null.
            val majorVersion = toolInstance.tool.majorVersion ?: return null
            val ourToolMajorVersion =
                resolveVersionName(majorVersion, toolId, toolInstance.tool.buildNumber) ?: return null

            if (buildNumber < BuildNumber("201")) {
                return null
            }

            if (toolId == WellKnownApplications.jetBrainsClient) {
                return null
            }

            try {
                Logger.debug("Trying to guess config directories for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

                // The last stable build of the same tool serves as the template; without one, or
                // without directories on it, nothing is guessed.
                val reference = availableTools.builds.queryBuildOrNull(
                    BuildPredicate.Single.LastStable(toolId)
                ) ?: return null

                Logger.debug("Using ${reference.displayName} as reference for guessing config directories")

                val referenceToolConfigDirectories = reference.build.intelliJProperties
                    ?.defaultConfigDirectories ?: return null
                val referenceToolMajorVersion =
                    resolveVersionName(reference.version.majorVersion, toolId, reference.build.id) ?: return null
                Logger.debug("Using $ourToolMajorVersion as major version of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool)}")

                // Each of the four paths swaps the first occurrence of the reference version for
                // ours, e.g. reference 2024.1 and ours 2023.3 turn ".../Foo2024.1" into
                // ".../Foo2023.3".
                return referenceToolConfigDirectories.copy(
                    system = referenceToolConfigDirectories.system.replaceFirstOrFail(
                        referenceToolMajorVersion,
                        ourToolMajorVersion
                    ),
                    config = referenceToolConfigDirectories.config.replaceFirstOrFail(
                        referenceToolMajorVersion,
                        ourToolMajorVersion
                    ),
                    logs = referenceToolConfigDirectories.logs.replaceFirstOrFail(
                        referenceToolMajorVersion,
                        ourToolMajorVersion
                    ),
                    plugins = referenceToolConfigDirectories.plugins.replaceFirstOrFail(
                        referenceToolMajorVersion,
                        ourToolMajorVersion
                    ),
                )
            } catch (e: IllegalStateException) {
                // A path lacking the reference version makes replaceFirstOrFail throw; the guess
                // is then dropped as a whole rather than returning partly substituted paths.
                Logger.warn(e, "Config directory guess failed")
                return null
            }
        }

        val directories =
            availableTools.builds.queryBuildOrNull(
                BuildPredicate.Single.Specific(toolId, buildNumber)
            )?.build?.intelliJProperties?.defaultConfigDirectories ?: guessDefaultConfigDirectories()
        return directories
    }

    /**
     * For Android Studio the version name is derived from the build number rather than taken from
     * the stored major version name, so both sides of the substitution use the same scheme.
     */
    private fun resolveVersionName(
        majorVersion: ApplicationMajorVersion,
        toolId: ToolId,
        build: BuildNumber
    ) =
        if (toolId == WellKnownApplications.androidStudio) {
            detectMajorVersion(build)?.name
        } else {
            majorVersion.name
        }

    /**
     * Applies the default only when Xmx is missing or smaller; a larger configured value stays and
     * is returned.
     */
    private fun ensureXmx(
        editor: VmOptionsEditor,
        defaultXmx: VmOption.Xmx
    ): VmOption.Xmx {
        val xmx = editor.xmx

        if (xmx == null || xmx < defaultXmx) {
            editor.applyVmOption(defaultXmx)
            return defaultXmx
        }
        return xmx
    }

    /**
     * Sets defaultXmx on every IntelliJ tool extension, keeping their directories and product
     * code, or appends one holding only the default.
     */
    private fun Collection<ToolExtension>.withDefaultXmx(defaultXmx: String) =
        if (this.any { it is IntelliJToolExtension }) {
            this.map {
                when (it) {
                    is IntelliJToolExtension -> IntelliJToolExtension(
                        defaultConfigDirectories = it.defaultConfigDirectories,
                        defaultXmx = defaultXmx,
                        productCode = it.productCode
                    )

                    else -> it
                }
            }
        } else {
            this + IntelliJToolExtension(
                defaultConfigDirectories = null,
                defaultXmx = defaultXmx,
                productCode = null
            )
        }

    companion object {
        /**
         * check throws IllegalStateException when the old value is absent; only the first
         * occurrence is replaced, and the result is wrapped in a new PathWithVariables.
         */
        internal fun PathWithVariables.replaceFirstOrFail(oldValue: String, newValue: String) =
            value.run {
                check(contains(oldValue)) { "Path substitution is impossible. '$this' doesn't contain substring '$oldValue'" }
                replaceFirst(oldValue, newValue)
            }.let { PathWithVariables(it) }
    }
}
