package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A license the JetBrains Account holds (a product or service subscription); its fields are what
 * the account reported.
 */
@Serializable
data class JBALicenseInfo(
    override val active: Boolean,
    override val validUntil: Instant,
    override val salesCode: ProductIdBySalesCode?,
    override val licenseId: String?,
    override val products: List<ProductId>,
) : LicenseInfo {
    override val type get() = LicenseType.GENERAL
    override val displayName: LocalizableString get() = trl("JetBrains Account license")
}
