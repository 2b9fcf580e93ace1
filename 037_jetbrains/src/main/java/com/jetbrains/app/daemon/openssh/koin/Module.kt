package com.jetbrains.app.daemon.openssh.koin

import com.jetbrains.app.daemon.openssh.SshOutputDump
import com.jetbrains.app.daemon.openssh.impl.SshOutputDumpImpl
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The OpenSSH services: the saved outputs of ssh processes go to the logs directory.
 */
val openSshModule = module {
  single { SshOutputDumpImpl(get<okio.Path>(named("log-dir")).toNioPath(), get(), get()) }
  single<SshOutputDump> { get<SshOutputDumpImpl>() }
}
