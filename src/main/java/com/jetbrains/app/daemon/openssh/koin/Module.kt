package com.jetbrains.app.daemon.openssh.koin

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.daemon.openssh.SshOutputDump
import com.jetbrains.app.daemon.openssh.impl.CommonOpenSshPathsProviderImpl
import com.jetbrains.app.daemon.openssh.impl.SshExecutableValidatorImpl
import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import com.jetbrains.toolbox.openssh.runner.CliSshAgentInterface
import com.jetbrains.toolbox.openssh.runner.OpenSshFactory
import com.jetbrains.toolbox.openssh.runner.OpenSshFactoryImpl
import com.jetbrains.toolbox.openssh.runner.SshAgentInterfaceFactory
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The OpenSSH services: the client check, the clients found on this machine, and the saved
 * outputs of ssh processes (in the logs directory), and the runner of the system's ssh client with
 * its agent interface (ssh-add).
 */
val openSshModule = module {
  single<SshExecutableValidator> { SshExecutableValidatorImpl() }
  single<CommonOpenSshPathsProvider> { CommonOpenSshPathsProviderImpl(get()) }
  single { SshOutputDumpImpl(get<okio.Path>(named("log-dir")).toNioPath(), get(), get()) }
  single<SshOutputDump> { get<SshOutputDumpImpl>() }
  single<SshAgentInterfaceFactory> {
    SshAgentInterfaceFactory { sshAddExecutable, initialEnvironment, onAskpassRequestListeners, scope ->
      CliSshAgentInterface(sshAddExecutable, initialEnvironment, onAskpassRequestListeners, scope)
    }
  }
  single<OpenSshFactory> { OpenSshFactoryImpl(get(), get(), get()) }
}
