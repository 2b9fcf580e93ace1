/*
 * Koin module definitions: every process runner lookup resolves to the Processes singleton, and
 * interopModule adds only the OS-specific bindings for the platform that Os.current reports when
 * the module is built.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.platform.os.systemInfo.Os
import org.koin.dsl.module

val processRunnerModule = module {
  single<ProcessRunner> { Processes }
}

val interopModule = module {
  includes(processRunnerModule)

  when (Os.current) {
    Os.Windows -> {
      single<Win32Registry> {
        Win32RegistryImpl()
      }
    }

    Os.Mac -> {
      single<PlistResolver> {
        PlistResolverImpl(get())
      }
    }

    Os.Linux -> {
      // No-op
    }
  }
}
