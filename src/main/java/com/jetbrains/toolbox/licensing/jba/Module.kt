package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.licensing.LicenseInfoProviderComponent
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * The licenses of the JetBrains Account, one of the components licenseModule's provider collects.
 */
val licensesJbaModule = module {
  single { JBALicenseInfoDownloader() }
  single { JBALicenseInfoProvider(get(), get(), get(), get(), get()) } bind LicenseInfoProviderComponent::class
}
