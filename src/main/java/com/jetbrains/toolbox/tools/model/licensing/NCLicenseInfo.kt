/*
 * Describes a non-commercial license for the listed tool products. It is always active and valid
 * until the distant future, so it never expires. It has no sales code or license id and shows a
 * fixed localized name.
 */
package com.jetbrains.toolbox.tools.model.licensing

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Serializable
data class NCLicenseInfo(override val products: List<ProductIdByTool>) : LicenseInfo {
    override val type get() = LicenseType.NON_COMMERCIAL
    override val displayName: LocalizableString get() = trl("Free for non-commercial use")
    override val active get() = true
    override val validUntil: Instant get() = Instant.DISTANT_FUTURE
    override val salesCode: ProductIdBySalesCode? get() = null
    override val licenseId: String? get() = null
}
