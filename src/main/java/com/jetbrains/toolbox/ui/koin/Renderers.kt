package com.jetbrains.toolbox.ui.koin

import com.jetbrains.toolbox.ui.rhizome.UiRenderModule
import org.koin.core.definition.Definition
import org.koin.core.definition.KoinDefinition
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * Registers the body of the screens with [id] (a screen backed by the entity store, or a sidebar
 * entry), as the main window looks it up.
 */
fun Module.renderer(id: String, definition: Definition<UiRenderModule>): KoinDefinition<UiRenderModule> =
  single(named(id), definition = definition)
