/*
 * Koin module registering the certificate manager, download manager and proxy authenticator as
 * singletons. Prompts that need the user are forwarded as events on UIGlobalState.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val networkModule = module {

  // The callback receives each untrusted certificate and emits it as a prompt event without
  // suspending.
  single {
    CertificateManagerImpl(
      proxySettingsProvider = get(),
      cacertsTmp = get(named("cacerts"))
    ) { untrustedCertificate ->
      get<UIGlobalState>().events.tryEmit(
        UIEvent.UntrustedCertificatePrompt(
          untrustedCertificate
        )
      )
    }
  }.bind<CertificateManager>()

  single {
    DownloadManagerImpl(
      settingsManager = get(),
      certificateManager = get(),
      proxyAuthenticator = get(),
      fileSystem = get(),
      coroutineContext = get()
    )
  }.bind<DownloadManager>()

  // No bind call here, so this singleton resolves only under its own type.
  single {
    ProxyAuthenticator(
      get()
    ) { hostName ->
      get<UIGlobalState>().events.tryEmit(UIEvent.ProxyCredentialsRequired(hostName))
    }
  }

}
