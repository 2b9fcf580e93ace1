/*
 * Holds one product's catalog entry as a kotlinx.serialization data class, where the snake_case
 * JSON keys map onto camelCase properties. When decoding, id, name, vendorUrl, majorVersion,
 * platform, vendor and channel must be present, and every other property falls back to its
 * default. The hand-written equals and hashCode use all nineteen constructor properties, so two
 * equal descriptors always hash alike.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Description of a product.
 */
@Serializable
data class ProductDescriptor2(
  @SerialName("id")
  val id: String,
  val name: String,
  val changeLog: Label2? = null,
  val description: String = "",
  @SerialName("order_value")
  val orderValue: Int = 0,
  val title: String = "",
  val summary: String = "",
  @SerialName("icon_url")
  val iconUrl: String = "",
  @SerialName("home_url")
  val homeUrl: String = "",
  val vendorUrl: String,
  @SerialName("major_version")
  val majorVersion: ProductOrder,
  val platform: String,
  val vendor: ServiceEntry,
  @SerialName("whats_new")
  val whatsNew: Payload2? = null,
  val notice: LicenseInfo? = null,
  @SerialName("license_agreement")
  val licenseAgreement: FormField? = null,
  val channel: ItemAction,
  @SerialName("intellij_platform")
  val intellijPlatform: ProductInfo? = null,
  val extras: Extras? = null,
) {

  /**
   * Folds each property in with the usual multiply-by-31 step, so with an id hash of 1 and a name
   * hash of 2 the result after the name line is 31 * 1 + 2 = 33; overflow wraps silently.
   */
  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + name.hashCode()
    // A null nullable property contributes 0, because Kotlin's hashCode on a null receiver returns
    // 0.
    result = 31 * result + changeLog.hashCode()
    result = 31 * result + description.hashCode()
    // The Int is added directly instead of being hashed, since an Int already is its own hash.
    result = 31 * result + orderValue
    result = 31 * result + title.hashCode()
    result = 31 * result + summary.hashCode()
    result = 31 * result + iconUrl.hashCode()
    result = 31 * result + homeUrl.hashCode()
    result = 31 * result + vendorUrl.hashCode()
    result = 31 * result + majorVersion.hashCode()
    result = 31 * result + platform.hashCode()
    result = 31 * result + vendor.hashCode()
    result = 31 * result + whatsNew.hashCode()
    result = 31 * result + notice.hashCode()
    result = 31 * result + licenseAgreement.hashCode()
    result = 31 * result + channel.hashCode()
    result = 31 * result + intellijPlatform.hashCode()
    result = 31 * result + extras.hashCode()
    return result
  }

  /**
   * This must stay in step with hashCode, so any property added to one check also has to be added
   * to the other.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // Subclasses or other types never compare equal, and neither does null.
    if (other !is ProductDescriptor2) return false

    // Compares the properties in declaration order and stops at the first mismatch.
    return id == other.id &&
      name == other.name &&
      changeLog == other.changeLog &&
      description == other.description &&
      orderValue == other.orderValue &&
      title == other.title &&
      summary == other.summary &&
      iconUrl == other.iconUrl &&
      homeUrl == other.homeUrl &&
      vendorUrl == other.vendorUrl &&
      majorVersion == other.majorVersion &&
      platform == other.platform &&
      vendor == other.vendor &&
      whatsNew == other.whatsNew &&
      notice == other.notice &&
      licenseAgreement == other.licenseAgreement &&
      channel == other.channel &&
      intellijPlatform == other.intellijPlatform &&
      extras == other.extras
  }
}
