package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Something a license covers: a tool, or a product by its sales code.
 */
interface ProductId

/**
 * What kind of license a user holds for a product.
 */
enum class LicenseType {
  GENERAL,
  FALLBACK,
  NON_COMMERCIAL,
}

/**
 * Where the account page lists a license.
 */
enum class JBLicenseSection {
  PRODUCT,
  SUBSCRIPTION,
  SERVICE,
  FALLBACK,
}

/**
 * A license the user holds: what it covers, until when, and how it is shown. Stored (in
 * LicenseInfoEntity) through its polymorphic serializer.
 */
@Serializable
sealed interface LicenseInfo {
  val type: LicenseType
  val displayName: LocalizableString
  val active: Boolean
  val validUntil: Instant
  val salesCode: ProductIdBySalesCode?
  val licenseId: String?
  val products: List<ProductId>
}
