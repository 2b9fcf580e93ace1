package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.tools.provider.ProductLicenses
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that maps each upstream [LicenseCollection] to [ProductLicenses] and emits it to [collector].
 */
class ProductLicenseProviderImplSpecialMapCollector<T>(
  private val collector: FlowCollector<ProductLicenses>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Throws ClassCastException if the upstream flow emits anything other than a
    // LicenseCollection.
    value as LicenseCollection
    // Keeps only licenses passing ProductLicenseListFilter; each can expand to zero or more
    // entries through ProductLicenseListMapper.
    collector.emit(value.filter(ProductLicenseListFilter).licenses.asSequence().flatMap(ProductLicenseListMapper).toList().let(::ProductLicenses))
  }
}
