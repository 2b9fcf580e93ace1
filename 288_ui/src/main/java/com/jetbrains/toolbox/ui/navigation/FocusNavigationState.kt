package com.jetbrains.toolbox.ui.navigation

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

/**
 * Keyboard focus navigation state on top of Compose's focus system.
 *
 * Owns [FocusRequester]s and [BringIntoViewRequester]s for any navigation keys used as a stable
 * identity (key-based rather than raw-index based). Maintains a flat list of elements
 * across all registered sections, in registration order, optionally prefixed by an explicit
 * [sectionOrder].
 *
 * Targets share a default layout key unless they are given their own; a change of layout key
 * starts a separate navigation group.
 *
 * Uses `navigate` to compute the next focused item from (current, direction).
 */
class FocusNavigationState {
  private val sections = LinkedHashMap<Any, List<NavigableElement>>()
  private var sectionOrder: List<Any> = emptyList()

  private val targets = mutableMapOf<Any, NavigationTarget>()

  var allElements: List<NavigableElement> by mutableStateOf(emptyList())
    private set

  var orderedSections: List<List<NavigableElement>> by mutableStateOf(emptyList())
    private set

  var focusedElementKey: Any? by mutableStateOf(null)

  /**
   * Column count at the focused element: its target's columns (1 if unknown) when skipping
   * unattached targets, otherwise the virtualized column count (at least 1).
   */
  val columns: Int
    get() =
      if (skipsUnattachedTargets) {
        // Uses targets::get, not targetFor, so reading columns never creates a target.
        focusedElementKey?.let(targets::get)?.columns ?: 1
      } else {
        virtualizedColumns().coerceAtLeast(1)
      }

  internal fun updateTargetFocus(key: Any, hasFocus: Boolean) {
    if (hasFocus) {
      focusedElementKey = key
    } else if (focusedElementKey == key) {
      // Only clear when this key still holds focus; another key may already have taken it.
      focusedElementKey = null
    }
  }

  private var focusStrategy: (Any, NavigationDirection) -> Unit = { key, _ ->
    targets[key]?.focusRequester?.requestFocus()
  }

  private var skipsUnattachedTargets = true
  private var virtualizedColumns: () -> Int = { 1 }

  /** Overrides how focus moves to a target chosen by [move]. */
  fun setFocusStrategy(focusStrategy: (Any, NavigationDirection) -> Unit) {
    this.focusStrategy = focusStrategy
  }

  internal fun setSkipsUnattachedTargets(skipsUnattachedTargets: Boolean) {
    this.skipsUnattachedTargets = skipsUnattachedTargets
  }

  internal fun setVirtualizedColumns(virtualizedColumns: () -> Int) {
    this.virtualizedColumns = virtualizedColumns
  }

  /**
   * Creates a target on first use, so one key always maps to the same requesters.
   */
  fun targetFor(key: Any): NavigationTarget = targets.getOrPut(key) { NavigationTarget(key) }

  fun isAttached(key: Any): Boolean = targets[key]?.isAttached == true

  fun focusRequesterFor(key: Any): FocusRequester = targetFor(key).focusRequester

  fun bringIntoViewRequesterFor(key: Any): BringIntoViewRequester =
    targetFor(key).bringIntoViewRequester

  fun setSectionOrder(order: List<Any>) {
    // Checks identity before equality so re-passing the same list skips the structural comparison.
    // Any unchanged order returns without recomputing.
    if (sectionOrder === order || sectionOrder == order) return
    sectionOrder = order
    recompute()
  }

  fun register(sectionKey: Any, elements: List<NavigableElement>) {
    sections[sectionKey] = elements
    recompute()
  }

  fun unregister(sectionKey: Any) {
    if (sections.remove(sectionKey) != null) recompute()
  }

  /**
   * Replaces both the sections and the explicit order, so the previous sectionOrder no longer
   * applies.
   */
  fun replaceSections(ordered: List<Pair<Any, List<NavigableElement>>>) {
    sections.clear()
    ordered.forEach { (key, list) -> sections[key] = list }
    sectionOrder = ordered.map { it.first }
    recompute()
  }

  /** Compute the next focused key in [direction] and ask [focusStrategy] to move there. */
  fun move(direction: NavigationDirection): Boolean {
    // Rebuilt on every move because attach state and layout keys can change without a recompute.
    val walkOrder = orderedSections.flatMap(::navigationLayouts)
    // Returns false without calling focusStrategy when navigate finds no target.
    val target = navigate(walkOrder, focusedElementKey, direction) ?: return false
    focusStrategy(target, direction)
    return true
  }

  private fun navigationLayouts(section: List<NavigableElement>): List<NavigableSection> {
    val layoutElements =
      if (skipsUnattachedTargets) section.filter { element -> isAttached(element.key) } else section
    // A section with no usable elements adds no group.
    if (layoutElements.isEmpty()) return emptyList()

    if (!skipsUnattachedTargets) {
      // With skipping off, layout keys are ignored. The whole section is one group using the
      // virtualized column count.
      return listOf(NavigableSection(layoutElements.map { it.key }, virtualizedColumns()))
    }

    return buildList {
      var currentHierarchy: Any? = null
      var currentColumns = 1
      var currentKeys = mutableListOf<Any>()

      for (element in layoutElements) {
        val target = targets[element.key]
        val hierarchy = target?.layoutKey ?: DefaultNavigationLayoutKey
        val columns = target?.columns ?: 1
        // Layout keys are compared by identity, so equal but distinct key objects still start
        // separate groups.
        if (currentKeys.isNotEmpty() && hierarchy !== currentHierarchy) {
          // Start a new section whenever the layout key changes.
          add(NavigableSection(currentKeys, currentColumns))
          currentKeys = mutableListOf()
        }
        currentHierarchy = hierarchy
        // A group takes the column count of its last element.
        currentColumns = columns
        currentKeys += element.key
      }

      if (currentKeys.isNotEmpty()) {
        add(NavigableSection(currentKeys, currentColumns))
      }
    }
  }

  private fun recompute() {
    // Build ordered list: explicit sectionOrder first (skipping keys not yet registered),
    // then any sections not covered by sectionOrder, in registration order.
    val seen = HashSet<Any>()
    val ordered = buildList<List<NavigableElement>> {
      for (key in sectionOrder) {
        // Duplicate keys in sectionOrder are added only once, at their first position.
        if (!seen.add(key)) continue // skip duplicates
        sections[key]?.let { add(it) }
      }
      // seen holds every key already visited, so sections named in sectionOrder are not added
      // again here.
      for ((key, els) in sections) if (seen.add(key)) add(els)
    }
    val flat = ordered.flatten()

    if (orderedSections != ordered) orderedSections = ordered

    if (allElements != flat) allElements = flat

    val liveKeys = flat.mapTo(HashSet()) { it.key }
    // Drop targets whose keys are no longer registered, unless they are still attached.
    targets.entries.retainAll { (key, target) -> key in liveKeys || target.isAttached }
  }
}
