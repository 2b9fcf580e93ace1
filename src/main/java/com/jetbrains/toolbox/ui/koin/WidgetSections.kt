package com.jetbrains.toolbox.ui.koin

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.model.WidgetTabPresentation
import com.jetbrains.toolbox.ui.widget.registry.WidgetSectionEntity
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.module.Module
import org.koin.core.scope.Scope

/**
 * Registers the widget section [sectionId] when Koin starts: a [WidgetSectionEntity] titled [title], placed by
 * [order], drawn by the renderer that [renderer] builds, whose content flag follows [hasContent].
 */
fun Module.widgetSection(
  sectionId: SectionId,
  order: WidgetSectionOrder,
  title: LocalizableString,
  hasContent: kotlinx.coroutines.flow.Flow<Boolean>,
  renderer: Scope.() -> WidgetSectionRenderer,
) {
  worker("widgetSection.${sectionId.id}") {
    val sectionRenderer = koinScope.renderer()
    launch(CoroutineName("widget-section-registration-${sectionId.id}")) {
      val contentFlags = hasContent.distinctUntilChanged()
      // Registered with the flag the flow gives first, then kept in step with it while the entity exists.
      val initialHasContent = contentFlags.first()
      val section = change {
        WidgetSectionEntity.register(
          sectionId = sectionId,
          tabPresentation = WidgetTabPresentation(title),
          renderer = sectionRenderer,
          order = order,
          hasContent = initialHasContent,
        )
      }
      useEntity(section) {
        contentFlags.collect { flag -> change { section.updateHasContent(flag) } }
        awaitCancellation()
      }
    }
  }
}
