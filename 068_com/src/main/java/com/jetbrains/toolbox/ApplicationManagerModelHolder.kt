/*
 * Declares a contract for types that expose one read-only ApplicationManagerModel.
 */
package com.jetbrains.toolbox

interface ApplicationManagerModelHolder {
  val model: ApplicationManagerModel
}
