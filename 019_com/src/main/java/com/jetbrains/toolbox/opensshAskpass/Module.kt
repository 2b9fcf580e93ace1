/*
 * Koin module that builds the askpass deployer and starter, reading their path, uuid and
 * search-path inputs through AskpassKoinDependencies qualifiers, which must already be bound.
 */
package com.jetbrains.toolbox.opensshAskpass

import java.nio.file.Path
import org.koin.core.qualifier.named
import org.koin.dsl.module

val openSshAskpassModule = module {
  // As a single, one deployer is shared, so its lazy executable search runs at most once.
  single<AskpassScriptDeployer> {
    val askpassExecutableLocations: List<Path> = get<List<Path>>(
      named(AskpassKoinDependencies.ASKPASS_EXECUTABLE_LOCATIONS)
    )
    AskpassScriptDeployer(askpassExecutableLocations)
  }

  single<AskpassServiceStarter> {
    val scriptDeployer: AskpassScriptDeployer = get()
    val socketPath: Path = get<Path>(named(AskpassKoinDependencies.SOCKET_PATH))
    AskpassServiceStarterImpl(
      scriptDeployer = scriptDeployer,
      providedAskpassSocketPath = socketPath,
      providedAskpassSocketUuid = get<String>(named(AskpassKoinDependencies.UUID)),
    )
  }
}
