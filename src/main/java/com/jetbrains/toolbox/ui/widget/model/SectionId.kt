package com.jetbrains.toolbox.ui.widget.model

/**
 * Names one section of the widget, such as "tools" or a plugin's id.
 */
@JvmInline
value class SectionId(val id: String) {
  override fun toString(): String = id
}
