package com.jetbrains.toolbox.ui.widget.spec

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.widget.model.SectionId

/**
 * Collects a section's header and its items. The header's key is the section id, so focus
 * navigation can reach the header.
 */
class WidgetSectionItemScope {
  internal var headerScope: WidgetSectionHeaderScope? = null
    private set
  internal val items: MutableList<WidgetSectionItemEntry> = mutableListOf()

  /**
   * Calling header again replaces the earlier one.
   */
  internal fun header(sectionId: SectionId, onClick: () -> Unit, content: WidgetSectionHeaderScope.() -> Unit) {
    headerScope = widgetSectionHeader(sectionId, onClick, content)
  }

  /**
   * Adds one item per element, under the key [key] gives it; [content] draws an element with the
   * modifier that makes it a focus navigation target.
   */
  fun <T> items(elements: List<T>, key: (T) -> Any, content: @Composable (T, Modifier) -> Unit) {
    elements.forEach { element ->
      this.items += WidgetSectionItemEntry(key(element)) { modifier -> content(element, modifier) }
    }
  }
}

/**
 * One item of a section: its key and how to draw it.
 */
internal class WidgetSectionItemEntry(
  val key: Any,
  val content: @Composable (Modifier) -> Unit,
)

/**
 * Collects the parts of a section that has nothing to show yet: its header, a description and a
 * link that leads to something to show.
 */
class WidgetEmptySectionScope {
  internal var headerScope: WidgetSectionHeaderScope? = null
    private set
  internal var descriptionText: String? = null
    private set
  internal var ctaText: com.jetbrains.toolbox.api.localization.LocalizableString? = null
    private set
  internal var ctaOnClick: (() -> Unit)? = null
    private set

  internal fun header(sectionId: SectionId, onClick: () -> Unit, content: WidgetSectionHeaderScope.() -> Unit) {
    headerScope = widgetSectionHeader(sectionId, onClick, content)
  }

  fun description(text: String) {
    descriptionText = text
  }

  fun cta(text: com.jetbrains.toolbox.api.localization.LocalizableString, onClick: () -> Unit) {
    ctaText = text
    ctaOnClick = onClick
  }
}

private fun widgetSectionHeader(
  sectionId: SectionId,
  onClick: () -> Unit,
  content: WidgetSectionHeaderScope.() -> Unit,
): WidgetSectionHeaderScope = WidgetSectionHeaderScope().apply {
  key = sectionId
  this.onClick = onClick
  content()
}
