package com.jetbrains.app.daemon.openssh.askpass.koin

import com.jetbrains.app.daemon.openssh.askpass.AskpassKoinDependencies
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceStarter
import com.jetbrains.app.daemon.openssh.askpass.impl.SocketBasedAskpassScriptDeployer
import com.jetbrains.app.daemon.openssh.askpass.impl.SocketBasedAskpassServiceStarterImpl
import java.nio.file.Path
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The askpass service; the host registers the socket path and the places to look for the askpass
 * program (AskpassKoinDependencies).
 */
val openSshAskpassModule = module {
  single<SocketBasedAskpassScriptDeployer> {
    SocketBasedAskpassScriptDeployer(get<List<Path>>(named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)))
  }

  single<AskpassServiceStarter> {
    SocketBasedAskpassServiceStarterImpl(get(), get<Path>(named(AskpassKoinDependencies.SOCKET_PATH)))
  }
}
