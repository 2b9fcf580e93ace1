/*
 * Names the two tabs of a tool overview: Overview and Versions.
 */
package com.jetbrains.toolbox.ui.views.tools.available

enum class ToolOverviewTabs {
  Overview,
  Versions
}
