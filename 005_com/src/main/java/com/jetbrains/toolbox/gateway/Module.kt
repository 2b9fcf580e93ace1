package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.fleet.FleetProtocolHandler
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.openssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.ssh.openssh.GatewayAskpassHandler
import com.jetbrains.toolbox.openssh.OpenSshConnectionServiceImpl
import com.jetbrains.toolbox.gateway.ssh.openssh.SshConnectionInfoPreprocessor
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Generic over the transport so the counterpart manager resolved here matches the same T. The log
 * collector needs the "remoteLogCollector" qualifier, because an unqualified lookup would resolve
 * a different binding. Only the I18nManager's state is passed, not the manager.
 */
private fun <T : RemoteMessageTransport> Scope.createRawInterfacesFactory(it: ParametersHolder) =
  RawInterfacesFactoryImpl<T>(
    get<HostConnectionMethods>(),
    get<AvailableToolProvider>(),
    get<FleetProtocolHandler>(),
    get<ToolCounterpartManager<T, RemoteClientPublicApi>>(),
    get<ToolLogCollector>(named("remoteLogCollector")),
    get<I18nManager>().state,
    get<RemoteToolboxConfigurationManager>(),
    get<ToolToConnectionAssociationManager>(),
    get<RemoteDevLogArchiveCollector>(),
    get<Keychain>(),
    get<CoroutineScope>(),
    get<ImageManager>()
  )

/**
 * Takes no dependencies, and the parameters are ignored, as in every factory in this file.
 */
private fun Scope.createGatewayDialogHandler(it: ParametersHolder) =
  GatewayDialogHandlerImpl()

/**
 * The declared return type makes anything using this factory see EnvironmentVisibilityManager, not
 * the Impl class.
 */
private fun Scope.createEnvironmentVisibilityManager(it: ParametersHolder): EnvironmentVisibilityManager =
  EnvironmentVisibilityManagerImpl(
    get()
  )

private fun Scope.createSshPasswordStore(it: ParametersHolder) =
  SshPasswordStore(get())

/**
 * Each get() is inferred from the constructor parameter at its position, so reordering constructor
 * parameters changes what gets injected here.
 */
private fun Scope.createSshAuthenticationManager(it: ParametersHolder) =
  SshAuthenticationManager(
    get(), get(), get(), get()
  )

private fun Scope.createGatewayAskpassHandler(it: ParametersHolder) =
  GatewayAskpassHandler(get())

private fun Scope.createSshConnectionInfoPreprocessor(it: ParametersHolder) =
  SshConnectionInfoPreprocessor(get())

// The SSH output dump is optional and only injected when it is registered
private fun Scope.createOpenSshConnectionService(it: ParametersHolder) =
  OpenSshConnectionServiceImpl(
    get(), get(), get(), get(), get(), get(), get(), get(), getOrNull(), get()
  )

private fun Scope.createRemoteProjectLauncher(it: ParametersHolder) =
  RemoteProjectLauncher(
    get(), get(), get()
  )

private fun Scope.createRemoteProjectDetector(it: ParametersHolder) =
  RemoteProjectDetector(
    get()
  )

private fun Scope.createRemoteToolLaunchMethodUpdater(it: ParametersHolder) =
  RemoteToolLaunchMethodUpdater(
    get(), get()
  )

private fun Scope.createCustomToolLaunchMethodUpdater(it: ParametersHolder) =
  CustomToolLaunchMethodUpdater(
    get(), get(), get()
  )
