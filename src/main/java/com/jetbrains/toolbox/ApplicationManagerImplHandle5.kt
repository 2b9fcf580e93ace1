/*
 * Marks a feature-usage Extension record as successful for the host given at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class ApplicationManagerImplHandle5(private val host: String) : (FusFieldDescriptions.Extension) -> Unit {
  override fun invoke(extension: FusFieldDescriptions.Extension) {
    extension.host = host;
    extension.successful = true;
  }
}
