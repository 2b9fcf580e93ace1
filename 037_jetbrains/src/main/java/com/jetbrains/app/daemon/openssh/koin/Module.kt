package com.jetbrains.app.daemon.openssh.koin

import com.jetbrains.app.daemon.openssh.CommonOpenSshPathsProvider
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.daemon.openssh.SshOutputDump
import com.jetbrains.app.daemon.openssh.impl.CommonOpenSshPathsProviderImpl
import com.jetbrains.app.daemon.openssh.impl.SshExecutableValidatorImpl
import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The OpenSSH services: the client check, the clients found on this machine, and the saved
 * outputs of ssh processes (in the logs directory).
 */
val openSshModule = module {
  single<SshExecutableValidator> { SshExecutableValidatorImpl() }
  single<CommonOpenSshPathsProvider> { CommonOpenSshPathsProviderImpl(get()) }
  single { SshOutputDumpImpl(get<okio.Path>(named("log-dir")).toNioPath(), get(), get()) }
  single<SshOutputDump> { get<SshOutputDumpImpl>() }
}
