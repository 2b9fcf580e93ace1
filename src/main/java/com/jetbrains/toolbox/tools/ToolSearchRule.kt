package com.jetbrains.toolbox.tools

/**
 * A condition a tool build must meet to be found (a product code, a build number range, ...).
 */
interface ToolSearchRule {
  fun match(descriptor: UniversalIntellijToolBuildDescriptor): Boolean

  /** The rule as a line of text for logs. */
  fun toPrettyString(): String
}

/** A pattern a search rule matches text against. */
typealias PatternString = String
