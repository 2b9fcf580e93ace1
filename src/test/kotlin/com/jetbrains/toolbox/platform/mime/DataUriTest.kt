/*
 * Checks that toRawData splits a data URI into its media type and payload bytes, with parameters
 * such as a charset left out of the media type.
 */
package com.jetbrains.toolbox.platform.mime

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class DataUriTest {
  @Test
  fun `a data URI with media type parameters is decoded, and a plain payload may hold semicolons and commas`() {
    val withCharset = assertNotNull(DataUri("data:image/svg+xml;charset=utf-8;base64,PHN2Zy8+").toRawData())
    assertEquals("image/svg+xml", withCharset.first)
    assertEquals("<svg/>", withCharset.second.decodeToString())

    // The header ends at the first comma, so the later semicolon and comma must come back as part
    // of the payload.
    val plain = assertNotNull(DataUri("data:image/svg+xml,<svg style='a;b' viewBox='0,0'/>").toRawData())
    assertEquals("image/svg+xml", plain.first)
    assertEquals("<svg style='a;b' viewBox='0,0'/>", plain.second.decodeToString())
  }
}
