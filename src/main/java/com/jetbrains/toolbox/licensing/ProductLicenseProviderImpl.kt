package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.i18n.rawValue
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.tools.provider.ProductLicense
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.tools.provider.ProductLicenses
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The licences the user holds, as [LicenseInfoProvider] reports them: only the active ones, and not the perpetual fallback
 * licences (listed apart from subscriptions); nothing is added to what the licence data says.
 */
internal class ProductLicenseProviderImpl(
  licenseInfoProvider: LicenseInfoProvider,
  mainCoroutineScope: CoroutineScope,
) : ProductLicenseProvider {
  override val state: StateFlow<ProductLicenses> = licenseInfoProvider.licenseCollection
    .map { it.toProductLicenses() }
    .stateIn(mainCoroutineScope, SharingStarted.Eagerly, licenseInfoProvider.licenseCollection.value.toProductLicenses())
}

private fun LicenseCollection<LicenseInfo>.toProductLicenses() =
  filter(ProductLicenseListFilter).licenses.asSequence().flatMap(ProductLicenseListMapper).toList().let(::ProductLicenses)

internal object ProductLicenseListFilter : (LicenseInfo) -> Boolean {
  override fun invoke(info: LicenseInfo) = info.active && info.type != LicenseType.FALLBACK
}

/**
 * One entry per licence, under the licence's own sales code (none for a licence without one).
 */
internal object ProductLicenseListMapper : (LicenseInfo) -> List<ProductLicense> {
  override fun invoke(info: LicenseInfo) = listOf(ProductLicense(info.displayName.rawValue(), info.salesCode, info.type))
}
