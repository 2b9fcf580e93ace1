/*
 * Wires the tools UI into Koin: a "tools" widget section drawn by ToolsSectionRenderer and fed a
 * flow from a query over ToolOrderEntity, one shared ToolMenuActions whose methods back each menu
 * action id, and a named onboarding worker. With createdAtStart set to false, definitions are
 * built lazily rather than at startup.
 */
package com.jetbrains.toolbox.platform.tools.ui

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds
import com.jetbrains.toolbox.platform.tools.entities.ToolOrderEntity
import com.jetbrains.toolbox.platform.tools.ui.actions.ToolMenuActions
import com.jetbrains.toolbox.platform.tools.ui.widget.registerBrowseToolsOnboardingAction
import com.jetbrains.toolbox.platform.tools.ui.widget.ToolsSectionRenderer
import com.jetbrains.toolbox.ui.koin.widgetSection
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder

import fleet.kernel.rete.query
import fleet.kernel.rete.asValuesFlow

import org.koin.dsl.module

val toolsUiModule = module(createdAtStart = false) {

    // The query is true only while at least one ToolOrderEntity exists; asValuesFlow re-emits it
    // as that changes.
    widgetSection(SectionId("tools"), WidgetSectionOrder.First, trl("Tools"), query { ToolOrderEntity.all().isNotEmpty() }.asValuesFlow()) {
        ToolsSectionRenderer()
    }

    // Declared as single, so every action lambda below resolves this same instance; the first
    // dependency's type is inferred from the constructor.
    single { ToolMenuActions(get(), get<StatisticsManager>()) }

    action(ToolActionIds.settings) { get<ToolMenuActions>().settings() }
    action(ToolActionIds.downloadLocally) { get<ToolMenuActions>().downloadLocally() }
    action(ToolActionIds.showLogs) { get<ToolMenuActions>().showLogs() }
    action(ToolActionIds.setupWizard) { get<ToolMenuActions>().setupWizard() }

    action(ToolActionIds.update) { get<ToolMenuActions>().update() }
    action(ToolActionIds.skipUpdate) { get<ToolMenuActions>().skipUpdate() }
    action(ToolActionIds.installSkipped) { get<ToolMenuActions>().installSkipped() }
    action(ToolActionIds.downgrade) { get<ToolMenuActions>().downgrade() }
    action(ToolActionIds.otherVersions) { get<ToolMenuActions>().otherVersions() }


    action(ToolActionIds.quit) { get<ToolMenuActions>().quit() }
    action(ToolActionIds.forceQuit) { get<ToolMenuActions>().forceQuit() }
    action(ToolActionIds.uninstall) { get<ToolMenuActions>().uninstall() }

    // The string is the worker's name; its body only calls registerBrowseToolsOnboardingAction.
    worker("registerBrowseToolsOnboardingAction") {
        registerBrowseToolsOnboardingAction()
    }
}
