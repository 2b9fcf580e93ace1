/*
 * SettingsMatcher accepts (name, node) pairs only when the name equals paramName; init stores the
 * outer controller and value in fields.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.util.function.Predicate

/**
 * Matches pairs whose name equals [paramName].
 */
private class SettingsMatcher<T>(outer: ToolboxController, paramName: String, value: fR) :
  Predicate<Pair<String, out fR>> {
  /**
   * String == compares content case-sensitively, so "Name" does not match "name".
   */
  public override fun test(key: Pair<String, out fR>): Boolean {
    return key.first == paramName
  }

  private val outer: ToolboxController

  private val paramName: String

  private val value: fR

  init {
    this.outer = outer
    this.paramName = paramName
    this.value = value
  }
}
