package com.jetbrains.toolbox.platform.actions

import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.bind

/**
 * DSL extension function for registering actions in a Koin module.
 *
 * The action is registered as a singleton qualified by [id] and bound to [Action].
 */
fun Module.action(
    id: ActionId,
    definition: Definition<Action>,
) {
    // One singleton Action per id; the bind also makes it resolvable by the Action type alone.
    single(qualifier = StringQualifier(id.toString()), definition = definition) bind Action::class
}
