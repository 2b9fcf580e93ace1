package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import kotlinx.coroutines.flow.StateFlow

/**
 * ProductLicenses sets its app and dul flags from these codes.
 */
internal val AppSalesCode = ProductIdBySalesCode("ALL")

internal val DulSalesCode = ProductIdBySalesCode("DUL")

internal interface ProductLicenseProvider {

  /**
   * Emits updates to all licenses with their current states.
   */
  val state: StateFlow<ProductLicenses>

}
