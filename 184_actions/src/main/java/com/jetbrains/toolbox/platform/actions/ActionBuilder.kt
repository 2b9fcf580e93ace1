package com.jetbrains.toolbox.platform.actions

import com.jetbrains.toolbox.platform.actions.context.DataKey

/**
 * DSL scope for [buildAction].
 *
 * Exactly ONE of `callback` / `dynamic` must be called per action.
 */
class ActionBuilder @PublishedApi internal constructor(
    private val id: String,
    private val defaultPresentation: ActionPresentation,
) {
    private var presenterBlock: (PresenterScope.() -> Unit)? = null
    private val requirements = mutableSetOf<DataKey<*>>()
    private val optionals = mutableSetOf<DataKey<*>>()
    private val tags = mutableSetOf<ActionTag>()
    private val nameAliases = mutableListOf<String>()
    private val shortcuts = mutableSetOf<CommonTrigger>()
    private var directShortcutsEnabled = true

    // ── Shortcuts ──────────────────────────────────────────────────────────────────────

    /** Default shortcut. Multiple calls allowed for aliased triggers; set dedupes duplicates. */
    fun shortcut(shortcut: CommonTrigger) {
        shortcuts += shortcut
    }

    /** Adds the shortcuts declared in [block]; turns direct shortcuts off if the builder disabled them. */
    fun shortcutBuilder(block: ShortcutBuilder.() -> Unit) {
        val spec = ShortcutBuilderImpl().also { it.block() }
        shortcuts += spec.shortcuts
        // Once any builder disables direct shortcuts they stay off; no call here turns them back
        // on.
        if (spec.directDisabled) directShortcutsEnabled = false
    }

    // ── Dynamic mode ───────────────────────────────────────────────────────────────────

    /** Fixed callback. Sugar over `dynamic { callback { } }` for actions with no conditions. */
    fun callback(block: PerformScope.() -> Unit) {
        // Stores a presenter that only installs the callback; a later callback or dynamic call
        // replaces it, since both write the same field.
        presenterBlock = { callback(block) }
    }

    /**
     * Presenter run each time the action is presented. It configures the presentation and may
     * install a [PresenterScope.callback] or set [PresenterScope.hidden].
     */
    fun dynamic(block: PresenterScope.() -> Unit) {
        presenterBlock = block
    }

    // ── Declarative requirements ───────────────────────────────────────────────────────

    /** Binds [key] as a mandatory requirement and returns a handle for it. */
    fun <T : Any> required(key: DataKey<T>): Requirement<T> {
        requirements.add(key)
        return Requirement.Required(key)
    }

    /** Binds [key] as an optional requirement and returns a handle for it. */
    fun <T : Any> optional(key: DataKey<T>): Requirement<T> {
        optionals.add(key)
        return Requirement.Optional(key)
    }

    /** Adds tags to the action. */
    fun tags(vararg tags: ActionTag) {
        this.tags += tags
    }

    // ── Build ──────────────────────────────────────────────────────────────────────────

    @PublishedApi
    internal fun build(): Action {
        // Throws IllegalStateException when neither callback nor dynamic was called.
        val block = checkNotNull(presenterBlock) {
            "Action must have either callback {} or dynamic {}"
        }
        // toSet and toList take copies, so changing the builder after build does not change this
        // Action.
        return Action(
            id = id,
            requirements = requirements.toSet(),
            optionalRequirements = optionals.toSet(),
            defaultPresentation = defaultPresentation,
            tags = tags.toSet(),
            nameAliases = nameAliases.toList(),
            defaultShortcuts = shortcuts.toSet(),
            directShortcutsEnabled = directShortcutsEnabled,
            presenter = Action.Presenter { context ->
                val scope = PresenterScope(defaultPresentation, context).apply(block)
                // A fresh scope runs on every presentation, and hidden is checked first, so a
                // hidden action stays hidden even with a callback installed.
                if (scope.hidden) return@Presenter ActionPerform.Hidden
                val callback = scope.callback
                // Without a callback the action can never be enabled.
                val enabled = callback != null && scope.enabled
                // The computed flag replaces the snapshot's enabled value, so Enabled always
                // carries a non-null callback.
                val presentation = scope.presentation.copy(enabled = enabled)
                if (enabled) ActionPerform.Enabled(presentation, callback) else ActionPerform.Disabled(presentation)
            },
        )
    }
}
