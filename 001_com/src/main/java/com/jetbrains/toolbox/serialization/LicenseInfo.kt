/*
 * Holds a product's license data as one required flag and five optional fields that default to
 * empty strings or an empty list. The names in the annotations match the element names in
 * LicenseInfoSerializer's descriptor, in the same order. That serializer's serialize method hands
 * its output to the companion write. Only licenseRequired has no default value, which is why
 * decoding fails without it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Il

@Gq
data class LicenseInfo(
  @Gp("license_is_required")
  val licenseRequired: Boolean,
  @Gp("sales_code") private val salesCode: String = "",
  @Gp("is_part_of") private val partOf: String = "",
  @Gp("sales_codes_editions") private val salesCodesEditions: List<String> = emptyList(),
  @Gp("buy_url") val buyUrl: String = "",
  @Gp("major_release_date") val majorReleaseDate: String = ""
) {
  companion object {

    /**
     * Writes the required flag, then each optional field only when it differs
     * from its default or the encoder asks for defaults to be written.
     */
    @JvmStatic
    fun write(self: LicenseInfo, output: Hb, serialDesc: GB) {
      output.a(serialDesc, 0, self.licenseRequired)
      if (self.salesCode != "" || output.a(serialDesc, 1))
        output.a(serialDesc, 1, self.salesCode)
      if (self.partOf != "" || output.a(serialDesc, 2))
        output.a(serialDesc, 2, self.partOf)
      // The list comparison is by content, so an explicitly passed empty list is skipped like the
      // default unless output.a(serialDesc, 3) returns true.
      if (self.salesCodesEditions != emptyList<String>() || output.a(serialDesc, 3))
        output.a(serialDesc, 3, Hj(Il.b), self.salesCodesEditions)
      if (self.buyUrl != "" || output.a(serialDesc, 4))
        output.a(serialDesc, 4, self.buyUrl)
      if (self.majorReleaseDate != "" || output.a(serialDesc, 5))
        output.a(serialDesc, 5, self.majorReleaseDate)
    }
  }
}
