package com.jetbrains.toolbox.common.code

/**
 * A programming language of code blocks, by [name]; LanguageManager hands out one instance per
 * name (ignoring case), so instances compare by identity.
 */
public class LanguageId(public val name: String) {
  override fun toString(): String = name
}
