/*
 * Collects an action's parts through DSL calls, then build freezes them into an Action. Exactly
 * one presenter block is kept: callback and dynamic both overwrite it, so the last call wins.
 * build wraps that block in an Action.Presenter. The Presenter runs the block on a new
 * PresenterScope for each context and maps the scope's state to an ActionPerform.
 */
package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.DataKey

class ActionBuilder internal constructor(
    private val id: ActionId,
    private val defaultPresentation: ActionPresentation
) {
    /**
     * Stays null until callback or dynamic is called, and build fails while it is null.
     */
    private var presenterBlock: (PresenterScope.() -> Unit)? = null
    private val requirements = mutableSetOf<DataKey<*>>()
    private val optionals = mutableSetOf<DataKey<*>>()
    private val tags = mutableSetOf<ActionTag>()
    private val nameAliases = mutableListOf<String>()
    private val shortcuts = mutableSetOf<CommonTrigger>()
    /**
     * Starts true and can only be switched off, by shortcutBuilder.
     */
    private var directShortcutsEnabled = true

    fun shortcut(shortcut: CommonTrigger) {
        shortcuts.add(shortcut)
    }

    fun shortcutBuilder(block: ShortcutBuilder.() -> Unit) {
        val builder = ShortcutBuilderImpl()
        builder.block()
        shortcuts.addAll(builder.shortcuts)
        // Once set false, no later shortcutBuilder call turns direct shortcuts back on.
        if (builder.directDisabled) {
            directShortcutsEnabled = false
        }
    }

    /**
     * Keeps the default presentation and always performs [block].
     */
    fun callback(block: PerformScope.() -> Unit) {
        // Stores a lambda that passes block to callback each time the action is presented, so
        // nothing is performed here.
        presenterBlock = { callback(block) }
    }

    /**
     * Format name and icon dynamically in a [PresenterScope].
     */
    fun dynamic(block: PresenterScope.() -> Unit) {
        presenterBlock = block
    }

    /**
     * Adding the same key twice keeps one entry in the set, yet each call returns a new
     * Requirement.
     */
    fun <T> required(key: DataKey<T>): Requirement<T> {
        requirements.add(key)
        return Requirement.Required(key)
    }

    fun <T> optional(key: DataKey<T>): Requirement<T> {
        optionals.add(key)
        return Requirement.Optional(key)
    }

    fun tags(vararg tags: ActionTag) {
        this.tags.addAll(tags)
    }

    internal fun build(): Action {
        // Calling build without callback or dynamic throws IllegalStateException with this
        // message.
        val presenterBlock = presenterBlock ?: error("Action must have either callback {} or dynamic {}")
        // The toList and toSet calls copy the collections, so later changes to this builder don't
        // reach the built Action.
        return Action(
            id = id,
            defaultPresentation = defaultPresentation,
            nameAliases = nameAliases.toList(),
            shortcuts = shortcuts.toSet(),
            directShortcutsEnabled = directShortcutsEnabled,
            requirements = requirements.toSet(),
            optionals = optionals.toSet(),
            tags = tags.toSet(),
            presenter = Action.Presenter { context ->
                PresenterScope(defaultPresentation, context).apply { presenterBlock.invoke(this) }.let {
                    // hidden wins over everything else set in the scope.
                    if (it.hidden) {
                        ActionPerform.Hidden
                    } else {
                        val callback = it.callback
                        // A block that sets enabled but no callback still gives Disabled, for
                        // example callback null with enabled true.
                        val enabled = callback != null && it.enabled

                        // The returned presentation's enabled flag always matches the chosen
                        // Enabled or Disabled result.
                        val presentation = it.presentation.copy(enabled = enabled)
                        return@Presenter if (enabled) {
                            ActionPerform.Enabled(presentation, callback)
                        } else {
                            ActionPerform.Disabled(presentation)
                        }
                    }
                }
            }
        )
    }
}
