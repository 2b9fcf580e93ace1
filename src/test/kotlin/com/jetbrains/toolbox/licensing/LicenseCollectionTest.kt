/*
 * Checks how LicenseCollectionImpl picks a license for a paid tool: filter keeps the licenses that
 * match the tool or its sales code, best picks one of them at a given time, and validAt says
 * whether that one holds then.
 */
package com.jetbrains.toolbox.licensing

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.licensing.JBAFallbackLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.NCLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.ProductIdBySalesCode
import com.jetbrains.toolbox.tools.model.licensing.ProductIdByTool
import com.jetbrains.toolbox.tools.model.licensing.validAt
import kotlinx.datetime.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class LicenseCollectionTest {
  /**
   * Now is epoch second 1,800,000,000; the expired license ends at 1,700,000,000, 100,000,000
   * seconds earlier.
   */
  private val now = Instant.fromEpochSeconds(1_800_000_000)
  private val paidTool = ToolId("paid-tool")

  @Test
  fun `a paid tool without a valid license of its own is refused`() {
    // Active and naming the paid tool's sales code, but valid only until before now.
    val expired = JBAFallbackLicenseInfo(
      active = true,
      validUntil = Instant.fromEpochSeconds(1_700_000_000),
      salesCode = ProductIdBySalesCode("PT"),
      licenseId = "L1",
      products = listOf(ProductIdBySalesCode("PT")),
    )
    // Covers only the free tool, so it must not match the paid one.
    val otherTool = NCLicenseInfo(listOf(ProductIdByTool(ToolId("free-tool"))))

    // Only a license for another tool: nothing covers the paid tool.
    val noLicense = LicenseCollectionImpl<LicenseInfo>(listOf(otherTool), now)
    // The filter keeps nothing, so best has nothing to pick and returns null.
    assertNull(noLicense.filter(paidTool, ProductIdBySalesCode("PT")).best(now))

    // An expired license is still the best one found, but it is not valid now.
    val best = LicenseCollectionImpl<LicenseInfo>(listOf(otherTool, expired), now)
      .filter(paidTool, ProductIdBySalesCode("PT")).best(now)
    // best returns a matching license even when it has run out, so callers must check validAt
    // themselves.
    assertEquals(expired, best)
    assertFalse(best!!.validAt(now))
  }
}
