package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import kotlinx.coroutines.flow.StateFlow

/**
 * All licenses known from every source (the JetBrains Account, the feed).
 */
interface LicenseInfoProvider {
  val licenseCollection: StateFlow<LicenseCollection<LicenseInfo>>
}

/**
 * One source of licenses; it writes what it finds into the store the provider reads.
 */
interface LicenseInfoProviderComponent {
  val source: LicenseSource
}

/**
 * Base of the license sources.
 */
abstract class LicenseInfoProviderComponentImpl(override val source: LicenseSource) : LicenseInfoProviderComponent
