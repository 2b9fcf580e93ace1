package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * A choosable item of a [Select]: picking it selects [value].
 */
open class SelectItem<T>(
    val value: T,
    override val enabled: Boolean = true,
    override val readOnly: Boolean = false,
    override val unsafe: Boolean = false,
    override val tooltip: String? = null,
    override val accessibleContent: String? = null,
    override val testTag: String? = null,
    override val content: @Composable (Boolean) -> Unit,
) : ISelectItem<T> {

    /**
     * An item that shows [text]; [accessibleContent] defaults to the text.
     */
    constructor(
        value: T,
        text: String,
        enabled: Boolean = true,
        tooltip: String? = null,
        accessibleContent: String? = text,
        testTag: String? = null,
    ) : this(
        value = value,
        enabled = enabled,
        tooltip = tooltip,
        accessibleContent = accessibleContent,
        testTag = testTag,
        content = { Text(text) }
    )
}

/**
 * A section heading in a [Select]'s list: shown, never selected.
 */
class SelectSectionTitle<T>(
    val title: String,
    override val content: @Composable (Boolean) -> Unit = { Text(title) },
) : ISelectItem<T> {
    override val enabled: Boolean get() = true
    override val readOnly: Boolean get() = true
    override val unsafe: Boolean get() = false
    override val tooltip: String? get() = null
    override val accessibleContent: String? get() = title
    override val testTag: String? get() = null
}

/**
 * The separator line drawn between two sections of a [Select]'s list.
 */
class SelectDelimiter<T> : ISelectItem<T>, Delimiter {
    override val enabled: Boolean get() = true
    override val readOnly: Boolean get() = true
    override val unsafe: Boolean get() = false
    override val tooltip: String? get() = null
    override val accessibleContent: String? get() = null
    override val testTag: String? get() = null
    override val content: @Composable (Boolean) -> Unit get() = {}
}

/**
 * Builds the item list of a [Select] in sections.
 */
class SelectItemsBuilder<T> internal constructor() {
    private val items = mutableListOf<ISelectItem<T>>()

    fun item(item: ISelectItem<T>) {
        items += item
    }

    fun items(items: List<ISelectItem<T>>) {
        this.items += items
    }

    /**
     * Adds a section: a separator from the items before it, the [title] when there is one, then
     * the items [block] adds.
     */
    fun section(title: String?, block: SelectItemsBuilder<T>.() -> Unit) {
        if (items.isNotEmpty()) items += SelectDelimiter()
        if (title != null) items += SelectSectionTitle(title)
        block()
    }

    internal fun build(): List<ISelectItem<T>> = items.toList()
}

fun <T> selectItems(block: SelectItemsBuilder<T>.() -> Unit): List<ISelectItem<T>> =
    SelectItemsBuilder<T>().apply(block).build()
