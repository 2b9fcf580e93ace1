package com.jetbrains.toolbox.gateway.tools

import com.jetbrains.toolbox.tools.BuildNumberRule
import com.jetbrains.toolbox.tools.ProductCodeRule
import com.jetbrains.toolbox.tools.ToolSearchRule

/** Turns an IDE hint (`*`, `IU`, `IU-233`, `IU-233.*.5`) into the rules a remote tool query matches builds with. */
interface ToolHintParser {
  fun parse(hint: String): List<ToolSearchRule>
}

/**
 * The product code before the first dash and each dot-separated build number component after it become one rule each;
 * a `*` (or an empty part) matches anything, so `*` alone gives no rules.
 */
class ToolHintParserImpl : ToolHintParser {
  override fun parse(hint: String): List<ToolSearchRule> {
    val productCode = hint.substringBefore('-').trim()
    val buildNumber = hint.substringAfter('-', "").trim()
    return buildList {
      if (productCode.isNotEmpty() && productCode != "*") add(ProductCodeRule(productCode))
      if (buildNumber.isNotEmpty()) buildNumber.split('.').forEachIndexed { index, component ->
        if (component.isNotEmpty() && component != "*") add(BuildNumberRule(component, index))
      }
    }
  }
}
