/*
 * Registers one provider instance, so all injected callers share its lazy client.
 */
package com.jetbrains.toolbox.platform.http.client.impl

import com.jetbrains.toolbox.platform.http.client.HttpClientProvider
import org.koin.dsl.module

val platformHttpClientModule = module {
  single<HttpClientProvider> { HttpClientProviderImpl() }
}
