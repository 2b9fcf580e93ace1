/*
 * One license entry with a display name, a nullable sales code and a type, which ProductLicenses
 * collects into a list.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode

internal data class ProductLicense(
    val displayName: String,
    val code: ProductIdBySalesCode?,
    val type: LicenseType
)
