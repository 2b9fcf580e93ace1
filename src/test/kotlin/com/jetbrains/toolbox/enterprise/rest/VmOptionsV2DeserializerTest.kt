/*
 * Decodes a ToolV2 whose vmOptions come in two JSON forms and compares (value, provisionMode)
 * pairs. In the older form, forced entries in vmOptionsToAdd become ADD_PERMANENTLY, unforced ones
 * ADD_ONCE, and unforced vmOptionsToRemove entries REMOVE_ONCE, with adds listed before removes.
 * The newer enterpriseVmOptions list is kept with its own modes, in order.
 */
package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

/**
 * A tool's VM options in the organization's settings are read in both forms the server sends.
 */
class VmOptionsV2DeserializerTest {
  /**
   * coerceInputValues lets a value that doesn't fit, such as an unknown enum name, fall back to a
   * declared default instead of failing the decode.
   */
  private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

  /**
   * Wraps the given vmOptions JSON in a minimal tool object and reduces the result to ordered
   * pairs.
   */
  private fun read(vmOptions: String) = json.decodeFromString(
    ToolV2.serializer(),
    """{"appType": "IDEA-U", "build": "241.1", "vmOptions": $vmOptions}"""
  ).vmOptions.enterpriseVmOptions.map { it.option.value to it.provisionMode }

  @Test
  fun `the older add and remove lists become provisioned options, forced ones permanently`() {
    val options = read(
      """{"vmOptionsToAdd": [{"value": "-Xmx4g", "forced": true, "description": null},
                             {"value": "-XX:+UseZGC", "forced": false, "description": null}],
          "vmOptionsToRemove": [{"value": "-Xms128m", "forced": false, "description": null}]}"""
    )
    assertEquals(
      listOf(
        "-Xmx4g" to ProvisionMode.ADD_PERMANENTLY,
        "-XX:+UseZGC" to ProvisionMode.ADD_ONCE,
        "-Xms128m" to ProvisionMode.REMOVE_ONCE,
      ),
      options,
    )
  }

  @Test
  fun `the list of provisioned options is read as it is, an unknown mode as UNKNOWN`() {
    val options = read(
      """{"enterpriseVmOptions": [
            {"option": {"value": "-Xmx2g", "forced": true, "description": null}, "provisionMode": "REMOVE_PERMANENTLY"},
            {"option": {"value": "-Dx=y", "forced": false, "description": null}, "provisionMode": "SOMETHING_NEW"}]}"""
    )
    // "SOMETHING_NEW" is no known mode, yet the entry is kept, as UNKNOWN.
    assertEquals(listOf("-Xmx2g" to ProvisionMode.REMOVE_PERMANENTLY, "-Dx=y" to ProvisionMode.UNKNOWN), options)
  }
}
