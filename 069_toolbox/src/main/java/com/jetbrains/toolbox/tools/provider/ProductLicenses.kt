/*
 * Collects the non-null sales codes from the license list into a set and exposes whether
 * AppSalesCode and DulSalesCode are present.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.licensing.SalesCode

data class ProductLicenses(val list: List<ProductLicense>) {
    private val codes: Set<SalesCode> = list.asSequence().mapNotNull { it.code }.toSet()

    val app = codes.contains(AppSalesCode)
    val dul = codes.contains(DulSalesCode)
}
