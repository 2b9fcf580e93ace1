/*
 * Handles the PrepareInstallation channel state by turning a requested tool build into an Install
 * request that carries a newly built Channel. handle looks the build up with getAvailableTool,
 * checks its license agreement, derives an update filter with calculateUpdateFilter from the
 * tool's last stable version, and then calls handleToolBuild. handleToolBuild calls
 * allocateInstallDirectory only when the state names no directory. It then registers the chosen
 * directory as a level-0 scan path, and later allocations treat that path as taken. A missing
 * build or an unaccepted license yields ChannelEvent.Failed, while a failed directory allocation
 * throws through error().
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImpl
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.IntelliJChannelExtension
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelHistory
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.UpdateFilter
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.util.getApplicationInstallPath

import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

/**
 * A worker class that prepares the installation of a tool: it looks up the requested build,
 * logs appropriate messages, checks the license agreement and creates the install request
 * for a new channel.
 *
 * @constructor Creates an instance of the worker to handle the installation preparation.
 */
class PrepareInstallationStateWorker(
    private val availableToolsFacade: AvailableToolsFacade,
    private val clientBuildInfoProvider: ClientBuildInfoProvider?,
    private val clientInstallPathProvider: ClientInstallPathProvider?,
    private val settingsManager: SettingsManager,
    private val localToolPathManager: LocalToolPathManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val fileSystem: FileSystem,
    private val os: Os,
    private val clock: Clock
) : ChannelStateWorker<State.PrepareInstallation> {
    /**
     * Names State.PrepareInstallation as the state class this ChannelStateWorker accepts.
     */
    override val state: KClass<State.PrepareInstallation> = State.PrepareInstallation::class

    /**
     * Produces one of three results: Failed when no build is found, Failed when a license is
     * unaccepted, or the Install request from handleToolBuild. run only lets the when expression
     * serve as the function body.
     */
    override suspend fun handle(state: State.PrepareInstallation): ChannelEvent = run {
        when (val toolBuild = getAvailableTool(state.toolId, state.versionName, state.buildNumber)) {
            null -> {
                Logger.warn("Cannot find tool description in feed ${state.toolId} (${state.buildNumber}).")
                ChannelEvent.Failed(trl("Cannot find tool description in feed."))
            }

            else -> {
                val agreement = toolBuild.tool.licenseAgreement
                // A tool without a license agreement counts as accepted, so only a non-null
                // agreement is checked with the license manager.
                val accepted = agreement == null || licenseAgreementManager.isAccepted(agreement)
                if (!accepted) {
                    Logger.warn("License agreement is not accepted ${state.toolId} (${state.buildNumber}).")
                    ChannelEvent.Failed(
                        trl(
                            "Failed to install {{toolName}}: License agreement is not accepted.",
                            "toolName" to toolBuild.displayName
                        )
                    )
                } else {
                    // The stable version comes from the last stable build of the same tool id.
                    // When there is none, calculateUpdateFilter returns null and handleToolBuild
                    // falls back to a default UpdateFilter().
                    handleToolBuild(
                        build = toolBuild,
                        updateFilter = calculateUpdateFilter(
                            build = toolBuild,
                            stableToolVersion = availableToolsFacade.builds.queryBuildOrNull(
                                BuildPredicate.Single.LastStable(state.toolId)
                            )?.version,
                        ),
                        installationDirectory = state.installationDirectory,
                        source = state.source,
                        isUnmanaged = state.isUnmanaged,
                        channelId = state.channelId,

                        settingsManager = settingsManager,
                        clock = clock,
                        localToolPathManager = localToolPathManager,
                        fileSystem = fileSystem,
                        clientInstallPathProvider = clientInstallPathProvider,
                        os = os
                    )
                }
            }
        }
    }

    /**
     * Resolves the requested build. JetBrains Client ids go through the client build provider, and
     * every other id goes through a Specific query that matches tool id, build number and version
     * name. versionName is used only on that non-client path.
     */
    private suspend fun getAvailableTool(
        toolId: ToolId,
        versionName: String,
        toolBuild: BuildNumber
    ): ToolBuild? = if (toolId == WellKnownApplications.jetBrainsClient) {
        // Without a client build provider, the result is null and handle reports that the tool
        // description was not found in the feed.
        val clientBuildInfo = clientBuildInfoProvider
        if (clientBuildInfo == null) {
            Logger.warn("Client build info provider doesn't exist")
            null
        } else {
            val clientCounterpart = ToolCounterpart.JBClient(toolBuild)
            val clientBuild = clientBuildInfo.getBuild(clientCounterpart)
            if (clientBuild != null) {
                clientBuild
            } else {
                // A build number with no client build falls back to the full IDE build that embeds
                // a client, found with the WithJbClient predicate.
                Logger.debug("Client build for $toolBuild not found. Falling back to full IDE installation.")
                availableToolsFacade.builds.queryBuildOrNull(
                    BuildPredicate.Single.WithJbClient(
                        buildNumber = toolBuild,
                        id = toolId,
                    )
                )
            }
        }
    } else {
        availableToolsFacade.builds.queryBuildOrNull(
            BuildPredicate.Single.Specific(
                toolId = toolId,
                buildNumber = toolBuild,
                versionName = versionName,
            )
        )
    }

    companion object {
        /**
         * Returns null when there is no stable version. Otherwise it returns a filter on the
         * build's tool id and quality. majorVersion stays null only when the build's major version
         * and quality both equal the stable one's, so the channel can follow later majors. If the
         * build is on another major, or on the stable major at another quality, the filter keeps
         * the build's major.
         */
        internal fun calculateUpdateFilter(
            build: ToolBuild,
            stableToolVersion: AvailableVersion?,
        ): UpdateFilter? = stableToolVersion?.let { stable ->
            build.version.let { version ->
                UpdateFilter(
                    toolId = build.tool.toolId,
                    quality = version.quality,
                    majorVersion = version.majorVersion.takeIf {
                        it != stable.majorVersion || version.quality != stable.quality
                    },
                )
            }
        }

        /**
         * Pick an installation dir for the new channel.
         */
        internal fun allocateInstallDirectory(
            build: ToolBuild,
            clientInstallPathProvider: ClientInstallPathProvider?,
            localToolPathManager: LocalToolPathManager,
            fileSystem: FileSystem,
            settingsManager: SettingsManager,
            os: Os
        ): Path {

            // Client installs ignore the scan paths and the numbered naming. They go under the
            // provider's directory, inside a folder named after the build id, plus a "<tool
            // name>.app" bundle on Mac. A missing provider or directory throws.
            if (build.tool.toolId == WellKnownApplications.jetBrainsClient) {
                val installDir = clientInstallPathProvider?.installDirectoryPath ?: error("Cannot find a directory to install ${build.tool.name}")
                return when (os) {
                    Os.Mac -> installDir.resolve(build.build.id.value).resolve("${build.tool.name}.app")
                    else -> installDir.resolve(build.build.id.value)
                }
            }

            // Only level-0 scan entries are collected. These are exact directories already claimed
            // by channels, including ones registered by handleToolBuild whose files may not exist
            // yet.
            val paths = localToolPathManager.pathsToScan
                .mapNotNull { location ->
                    location.path.takeIf { location.levels == 0 }
                }
                .toSet()
            // The base install directory is read from the current settings value at the time of
            // the call.
            val channelInstallPath = getApplicationInstallPath(
                settingsManager.settings.value
            )
            // Tries candidate indexes 1 through 128 in order and returns the first path that is
            // neither claimed nor present on disk. For example, if the names for 1 and 2 are
            // taken, the name built with index 3 is returned.
            for (i in 1..128) {
                val path = channelInstallPath / directoryName(build, os, i)
                if (path !in paths && !fileSystem.exists(path)) {
                    return path
                }
            }
            // Reached only after all 128 candidates are taken, and it throws
            // IllegalStateException.
            error("Cannot find a directory to install ${build.tool.name}")
        }

        /**
         * Handles the installation of a given tool build, creating a new channel and the install
         * request for the tool according to the provided setup information. This function prepares
         * all the necessary data structures and objects for the tool installation process.
         */
        @Suppress("LongParameterList")
        internal fun handleToolBuild(
            build: ToolBuild,
            updateFilter: UpdateFilter?,
            installationDirectory: Path?,
            source: InstallSource,
            isUnmanaged: Boolean,
            channelId: ChannelId,

            // dependencies
            settingsManager: SettingsManager,
            clock: Clock,
            localToolPathManager: LocalToolPathManager,
            fileSystem: FileSystem,
            clientInstallPathProvider: ClientInstallPathProvider?,
            os: Os
        ): ChannelEvent.Request.Install {
            // An absent update filter becomes UpdateFilter(), and an absent directory is allocated
            // here, which can throw. Auto-update comes from the updateAllAutomatically setting as
            // it stands now, and the install date comes from the injected clock.
            val channel = Channel(
                updateFilter = updateFilter ?: UpdateFilter(),
                installationDirectory = installationDirectory ?: allocateInstallDirectory(build, clientInstallPathProvider, localToolPathManager, fileSystem, settingsManager, os),
                updateAllEnabled = settingsManager.settings.value.tools.updateAllAutomatically,
                backup = ChannelBackupOptions(),
                history = ChannelHistory(source = source, installDate = clock.now()),
                extensions = if (isUnmanaged) {
                    // Unmanaged channels always get an enterprise extension marked unmanaged. They
                    // also get an IntelliJ extension when the tool has IntelliJ properties, with
                    // IDE directories under local app data at JetBrains/<channel id>.
                    listOfNotNull(
                        build.tool.intelliJProperties?.let {
                            IntelliJChannelExtension(
                                false,
                                ideDirectories = StandardPaths.localAppData.resolve("JetBrains").resolve(channelId.value).toString().toIDEDirectories()
                            )
                        },
                        EnterpriseChannelExtensionImpl(isUnmanaged = true)
                    )
                } else {
                    // Managed channels start with no channel extensions.
                    emptyList()
                },
            )
            // A build with an embedded client gets a ClientToolExtension. It uses the client's own
            // command, or the build's command when the client has none.
            val tool = InstallingTool(
                toolBuild = build,
                extensions = listOfNotNull(
                    build.build.embeddedClient?.let { client ->
                        ClientToolExtension(
                            client.command ?: build.build.command
                        )
                    }
                )
            )

            // Claims the directory before the Install request is returned and before anything is
            // written to it, so a second allocation right afterwards skips it even though it does
            // not exist on disk yet.
            localToolPathManager.addPathToScan(channel.installationDirectory, 0)
            // ChangeOptions.noChanges is passed along with the new channel, the installing tool
            // and the resolved build.
            return ChannelEvent.Request.Install(
                channel = channel,
                tool = tool,
                options = ChangeOptions.noChanges,
                build = build
            )
        }
    }
}
