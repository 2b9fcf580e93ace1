/*
 * Qualifier names under which the Koin module looks up the askpass inputs.
 */
package com.jetbrains.toolbox.opensshAskpass

internal enum class AskpassKoinDependencies {
  SOCKET_PATH,
  UUID,
  ASKPASS_EXECUTABLE_LOCATIONS
}
