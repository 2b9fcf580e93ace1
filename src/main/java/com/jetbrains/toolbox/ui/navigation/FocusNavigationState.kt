package com.jetbrains.toolbox.ui.navigation

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/**
 * Keyboard (arrow-key) navigation state across one or more ordered sections of [NavigableElement]s.
 *
 * Sections are walked in [setSectionOrder] order, followed by any registered sections missing from that
 * order. Register each section's ordered layout via [register] or [replaceSections], and move focus via [move].
 */
public class FocusNavigationState {
    /**
     * Insertion-ordered, so sections missing from sectionOrder follow in registration order.
     */
    private val sections = linkedMapOf<Any, List<NavigableElement>>()
    private var sectionOrder: List<Any> = emptyList()
    private val targets = mutableMapOf<Any, NavigationTarget>()

    public var allElements: List<NavigableElement> by mutableStateOf(emptyList())
        private set

    /** Current values of all elements, grouped by section in [setSectionOrder] order. */
    public var orderedSections: List<List<NavigableElement>> by mutableStateOf(emptyList())
        private set
    public var focusedElementKey: Any? by mutableStateOf(null)

    public var focusStrategy: (Any) -> Unit = { key ->
        targets[key]?.focusRequester?.requestFocus()
    }

    /**
     * When false, unattached elements stay navigable and every section uses virtualizedColumns as
     * one run.
     */
    internal var skipsUnattachedTargets: Boolean = true

    internal var virtualizedColumns: () -> Int = { 1 }

    internal fun updateTargetFocus(key: Any, hasFocus: Boolean) {
        if (hasFocus) {
            focusedElementKey = key
        } else if (focusedElementKey == key) {
            focusedElementKey = null
        }
    }

    /**
     * Columns of the focused element's target (1 if none), or of the virtualized layout when
     * unattached targets are not skipped.
     */
    public val columns: Int
        get() =
        if (!skipsUnattachedTargets) {
            // Guards against zero or negative column counts from the virtualized layout.
            virtualizedColumns().coerceAtLeast(1)
        } else {
            focusedElementKey?.let { targets[it] }?.columns ?: 1
        }

    /** Returns the target for [key], creating it if unknown. Stable across calls for the same key. */
    public fun targetFor(key: Any): NavigationTarget = targets.getOrPut(key) { NavigationTarget(key) }

    /** Whether a target exists for [key] and is currently attached. */
    public fun isAttached(key: Any): Boolean = targets[key]?.isAttached ?: false

    /** Focus requester of the target for [key], which the default [focusStrategy] requests focus on. */
    public fun focusRequesterFor(key: Any): FocusRequester = targetFor(key).focusRequester

    /** Bring-into-view requester paired with [focusRequesterFor], for scrolling the focused item into view. */
    public fun bringIntoViewRequesterFor(key: Any): BringIntoViewRequester =
        targetFor(key).bringIntoViewRequester

    public fun setSectionOrder(order: List<Any>) {
        // Skips recompute and state writes when the order is unchanged.
        if (sectionOrder == order) return
        sectionOrder = order
        recompute()
    }

    /** Registers or replaces a section's full ordered layout. */
    public fun register(sectionKey: Any, elements: List<NavigableElement>) {
        sections[sectionKey] = elements
        recompute()
    }

    public fun unregister(sectionKey: Any) {
        if (sections.remove(sectionKey) != null) recompute()
    }

    /** Replaces all sections at once with the given key order. */
    public fun replaceSections(ordered: List<Pair<Any, List<NavigableElement>>>) {
        sections.clear()
        ordered.forEach { (key, elements) -> sections[key] = elements }
        // A key repeated here keeps its last elements, and recompute's seen set drops the repeat.
        sectionOrder = ordered.map { it.first }
        recompute()
    }

    /** Moves focus one cell over [orderedSections]. See the class doc for the walk's order. */
    public fun move(direction: NavigationDirection): Boolean {
        val walkOrder = orderedSections.flatMap(::navigationLayouts)
        // Null when no cell lies in that direction; focus is left untouched and false is returned.
        val target = navigate(walkOrder, focusedElementKey, direction) ?: return false
        focusStrategy(target)
        return true
    }

    // Splits a section into runs of consecutive elements sharing the same layout key; each run takes
    // the columns of its last element.
    private fun navigationLayouts(section: List<NavigableElement>): List<NavigableSection> {
        // Unattached targets have no live focus requester, so they are skipped.
        val elements = if (!skipsUnattachedTargets) section else section.filter { isAttached(it.key) }
        if (elements.isEmpty()) return emptyList()
        if (!skipsUnattachedTargets) {
            return listOf(NavigableSection(elements.map { it.key }, virtualizedColumns()))
        }

        val layouts = mutableListOf<NavigableSection>()
        var currentKeys = mutableListOf<Any>()
        var currentLayoutKey: Any? = null
        var currentColumns = 1

        for (element in elements) {
            val target = targets[element.key]
            val layoutKey = target?.layoutKey ?: DefaultNavigationLayoutKey
            val columns = target?.columns ?: 1

            // Identity comparison: layout keys A, A, B yield runs [a1, a2] and [b1].
            if (currentKeys.isNotEmpty() && layoutKey !== currentLayoutKey) {
                layouts += NavigableSection(currentKeys, currentColumns)
                currentKeys = mutableListOf()
            }

            currentLayoutKey = layoutKey
            // Overwritten per element, so a run ends up with its last element's columns.
            currentColumns = columns
            currentKeys += element.key
        }

        if (currentKeys.isNotEmpty()) {
            layouts += NavigableSection(currentKeys, currentColumns)
        }

        return layouts
    }

    private fun recompute() {
        val seen = HashSet<Any>()
        val ordered = mutableListOf<List<NavigableElement>>()
        // Order keys without a registered section are ignored, and duplicate keys count once.
        sectionOrder.forEach { key -> if (seen.add(key)) sections[key]?.let(ordered::add) }
        sections.forEach { (key, els) -> if (seen.add(key)) ordered += els }

        val flat = ordered.flatten()
        // Assign only on change to avoid needless state invalidation.
        if (orderedSections != ordered) orderedSections = ordered
        if (allElements != flat) allElements = flat

        val liveKeys = flat.map { it.key }.toHashSet()
        // Drops targets for vanished keys unless still attached, so live elements keep the same
        // requesters.
        targets.entries.retainAll { (key, target) -> key in liveKeys || target.isAttached }
    }
}
