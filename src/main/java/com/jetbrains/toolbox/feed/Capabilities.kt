package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Query
import kotlinx.serialization.json.JsonObject

/**
 * What this app and machine offer (app version, OS, kernel, CPU architecture, ...), checked against
 * the requirements of feed items.
 */
class Capabilities(private val capabilities: Map<String, Comparable<*>>) {
  /**
   * The reasons why an item with these [requirements] cannot be used here; empty when it can.
   */
  fun checkCompatibilityIssues(requirements: JsonObject): List<String> =
    Query(capabilities).evaluate(requirements)
}
