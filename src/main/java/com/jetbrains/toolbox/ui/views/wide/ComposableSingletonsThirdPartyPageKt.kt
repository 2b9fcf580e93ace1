/*
 * Defines a header composable, held as a single object-level lambda, that renders a text page
 * title built from a string passed through trl.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.page.components.PageHeader
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec

internal object `ComposableSingletons$ThirdPartyPageKt` {
  // Header shown above the third-party software list.
  internal val thirdPartyPageHeader: @Composable () -> Unit = {
    PageHeader(PageTitleSpec.Text(trl("Third-Party Software")))
  }
}
