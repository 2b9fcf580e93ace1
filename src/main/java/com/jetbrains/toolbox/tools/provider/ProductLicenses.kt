/*
 * Derives, once at construction, whether any listed license carries AppSalesCode or DulSalesCode.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode

internal data class ProductLicenses(
  val list: List<ProductLicense>
) {

  /**
   * Entries with a null code are dropped, and duplicate codes collapse in the set.
   */
  private val codes: Set<ProductIdBySalesCode> = list
    .asSequence()
    .mapNotNull { it.code }
    .toSet()

  val app = codes.contains(AppSalesCode)

  val dul = codes.contains(DulSalesCode)

}
