/*
 * Registers the Koin bindings for OpenSSH support: a shared validator, a common-paths provider and
 * two singleton factory objects. Each factory object packs its call arguments into Koin parameters
 * and resolves a new agent interface or askpass-driven OpenSsh runner on every call. The OpenSsh
 * binding reads those parameters by type, takes the coroutine scope and settings manager from the
 * container, and builds a port-range state that follows the advanced settings.
 */
package com.jetbrains.toolbox.openssh

import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val openSshModule = module {
    single<SshExecutableValidator> { SshExecutableValidatorImpl() }
    single<CommonOpenSshPathsProvider> { CommonOpenSshPathsProviderImpl(get()) }

    // Every call resolves the factory binding below, so each caller gets its own
    // CliSshAgentInterface rather than a shared instance.
    single<SshAgentInterfaceFactory> {
        SshAgentInterfaceFactory { initialEnvironment, onAskpassRequestListeners, scope ->
            get<SshAgentInterface> {
                parametersOf(initialEnvironment, onAskpassRequestListeners, scope)
            }
        }
    }

    // Parameters are looked up by type in the order they were passed; list lookups go by List::class,
    // and List<Nothing> fits any listener list.
    factory<SshAgentInterface> { params ->
        val scope = params.get<CoroutineScope>()
        val onAskpassRequestSshAddListeners = params.get<List<Nothing>>()
        val initialEnvironment = params.get<Map<String, String>>()
        CliSshAgentInterface(
            initialEnvironment, onAskpassRequestSshAddListeners, scope
        )
    }

    factory<OpenSsh> { params ->
        val sshExecutable = params.get<String>()
        val connectionInfo = params.get<ConnectionInfo>()
        // These five reads take the lists in the order the OpenSshFactory lambda passes them, so
        // reordering either side hands listeners to the wrong slot.
        val beforeSshListeners = params.get<List<Nothing>>()
        val afterSshListeners = params.get<List<Nothing>>()
        val beforeSshAddListeners = params.get<List<Nothing>>()
        val afterSshAddListeners = params.get<List<Nothing>>()
        val onAskpassRequestSshAddListeners = params.get<List<Nothing>>()
        // The scope comes from the container rather than from the caller, so the state flow below
        // lives as long as that scope.
        val scope: CoroutineScope = get()
        val customSettings = get<SettingsManager>().settings
        // A null advanced setting falls back to the default range, and the initial value repeats
        // that fallback so the state is correct before the first emission.
        val dynamicPortForwardingRangeState = customSettings.map {
            it.advanced.sshDynamicForwardingPortRange ?: SshDefaults.defaultDynamicForwardingPortRange
        }
            .stateIn(
                scope,
                SharingStarted.Eagerly,
                customSettings.value.advanced.sshDynamicForwardingPortRange
                    ?: SshDefaults.defaultDynamicForwardingPortRange
            )
        OpenSshAskpassRunner(
            connectionInfo, sshExecutable, get(), beforeSshListeners, afterSshListeners,
            beforeSshAddListeners, afterSshAddListeners, onAskpassRequestSshAddListeners, dynamicPortForwardingRangeState,
            get(), get(), scope
        )
    }

    single<OpenSshFactory> {
        OpenSshFactory { sshExecutable, connectionInfo, beforeSshListeners, afterSshListeners, beforeSshAddListeners, afterSshAddListener, onAskpassRequestSshAddListeners ->
            get<OpenSsh> {
                parametersOf(
                    sshExecutable,
                    connectionInfo,
                    beforeSshListeners,
                    afterSshListeners,
                    beforeSshAddListeners,
                    afterSshAddListener,
                    onAskpassRequestSshAddListeners
                )
            }
        }
    }
}
