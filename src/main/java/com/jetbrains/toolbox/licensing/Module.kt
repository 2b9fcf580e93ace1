/*
 * Registers the feed as a license source and an eagerly created LicenseInfoProvider built from
 * every registered source.
 */
package com.jetbrains.toolbox.licensing

import org.koin.dsl.bind
import org.koin.dsl.module

val licenseModule = module {
  single { FeedLicenseInfoProvider(get(), get()) } bind LicenseInfoProviderComponent::class
  single<LicenseInfoProvider>(createdAtStart = true) {
    LicenseInfoProviderImpl(getAll(), get(), get(), get(), get())
  }
}
