/*
 * Publishes remote advanced settings as a StateFlow built from the settings service and the
 * environment descriptor, and sends user edits back to the service. Only patches, logging level
 * and HTTP logging verbosity carry values; every other field is null. Their three change handlers
 * launch the service call and return at once, while most remaining handlers throw
 * IllegalStateException.
 */
package com.jetbrains.toolbox.viewmodel.settings.remote

import com.jetbrains.app.network.PortRange
import com.jetbrains.toolbox.agent.network.mappers.toDto
import com.jetbrains.toolbox.agent.network.mappers.toLoggingLevel
import com.jetbrains.toolbox.agent.network.mappers.toVerbosity
import com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.openssh.SshExecutable
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.HttpLoggingVerbosity
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.tinylog.Level

internal class RemoteAdvancedSettingsViewModel(
    private val settingsService: SettingsService,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val envCoroutineScope: CoroutineScope,
    publishCoroutineScope: CoroutineScope
) : SettingsViewModel.Advanced {
    /**
     * combine re-runs whenever either source emits, pairing the latest settings with the latest
     * descriptor. Eagerly starts collection in publishCoroutineScope immediately, and state reads
     * null until a descriptor arrives.
     */
    override val state: StateFlow<SettingsViewState.Advanced?> = combine(
        settingsService.getSettings(),
        environmentDescriptorManager.environmentDescriptor
    ) { settings, env ->
        // No state until the environment descriptor is known
        env ?: return@combine null
        SettingsViewState.Advanced(
            showInstalledBuild = null,
            allowPatches = if (env.tools.allowUpdate) settings.allowPatches else null,
            submitExceptionsAutomatically = null,
            additionalHeaderName = null,
            additionalHeaderValue = null,
            loggingLevel = settings.loggingLevel?.toLoggingLevel() ?: Level.INFO,
            availableLoggingLevels = SettingsViewModel.Advanced.availableLoggingLevels,
            graphicsApi = null,
            httpLoggingVerbosity = settings.httpLoggingVerbosity.toVerbosity(),
            availableHttpLoggingVerbosity = SettingsViewModel.Advanced.availableHttpLoggingVerbosity,
            userSelectedSshExecutable = null,
            sshExecutableLocations = null,
            sshDynamicForwardingPortRange = null,
            daemonHealthReporting = null,
            daemonSshClient = null,
        )
    }.stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)

    override fun onShowInstalledBuildChange(value: Boolean): Nothing {
        methodIsNotSupported()
    }

    /**
     * The state reflects the change only after getSettings emits new settings, because state is
     * derived from that flow alone.
     */
    override fun onAllowPatchesChange(value: Boolean) = launchInEnvScope {
        settingsService.setAllowPatches(value)
    }

    override fun onSubmitExceptionsAutomaticallyChange(value: Boolean): Nothing {
        methodIsNotSupported()
    }

    override fun onAdditionalHeaderNameChange(value: String): Nothing {
        methodIsNotSupported()
    }

    override fun onAdditionalHeaderValueChange(value: String): Nothing {
        methodIsNotSupported()
    }

    /**
     * Expanding the section does nothing here.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) = Unit

    override fun loadAdditionalHeaderOnce(): Nothing {
        methodIsNotSupported()
    }

    override fun onLoggingLevelChange(value: Level) = launchInEnvScope {
        settingsService.setLoggingLevel(value.toDto())
    }

    override fun onGraphicsApiChange(value: GraphicsApi): Nothing {
        methodIsNotSupported()
    }

    override fun onHttpLoggingVerbosityChange(value: HttpLoggingVerbosity) = launchInEnvScope {
        settingsService.setHttpLoggingVerbosity(value.toDto())
    }

    /**
     * SSH executable choices are ignored.
     */
    override fun onSshExecutableChange(value: SshExecutable?) {

    }

    /**
     * A custom SSH path is never accepted here; the result is always false.
     */
    override fun onCustomSshExecutablePathChange(value: String): Boolean {
        return false
    }

    override fun onSshDynamicPortForwardingRangeChange(range: PortRange): Nothing {
        methodIsNotSupported()
    }

    override fun onDaemonHealthReportingChange(value: Boolean): Nothing {
        methodIsNotSupported()
    }

    override fun onUseDaemonSshClientChange(value: Boolean): Nothing {
        methodIsNotSupported()
    }

    /**
     * Writes run in envCoroutineScope rather than the publishing scope, so the caller gets no
     * result or exception from the block.
     */
    private fun launchInEnvScope(block: suspend CoroutineScope.() -> Unit) {
        envCoroutineScope.launch(block = block)
    }

    /**
     * The Nothing return type lets each unsupported handler also declare Nothing.
     */
    private fun methodIsNotSupported(): Nothing {
        error("method is not supported")
    }
}
