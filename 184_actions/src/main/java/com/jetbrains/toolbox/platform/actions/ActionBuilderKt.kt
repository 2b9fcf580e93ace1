@file:JvmName("ActionBuilderKt")

package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * Top-level entry point for constructing an [Action]. DSL inside [block] must include exactly one
 * terminator — `callback { … }` or `dynamic { … }` — see [ActionBuilder].
 */
inline fun buildAction(
    id: String,
    name: LocalizableString,
    icon: ActionImage? = null,
    block: ActionBuilder.() -> Unit,
): Action = ActionBuilder(
    id = id,
    defaultPresentation = ActionPresentation(name = name, icon = icon),
)
    .apply(block)
    .build()
