package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * A perpetual fallback license of the JetBrains Account: listed in its own section, never one that
 * grants more than the account says (its fields are what the account reported).
 */
@Serializable
data class JBAFallbackLicenseInfo(
    override val active: Boolean,
    override val validUntil: Instant,
    override val salesCode: ProductIdBySalesCode?,
    override val licenseId: String?,
    override val products: List<ProductId>,
) : LicenseInfo {
    override val type get() = LicenseType.FALLBACK
    override val displayName: LocalizableString get() = trl("Perpetual fallback license")
}
