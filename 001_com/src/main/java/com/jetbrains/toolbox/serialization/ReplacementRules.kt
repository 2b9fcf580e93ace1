/*
 * Holds serializable text templates with a stored replacement map; applyReplacements rewrites the
 * texts using a map the caller supplies.
 */
package com.jetbrains.toolbox.serialization

@kotlinx.serialization.Serializable
data class ReplacementRules internal constructor(
  val name: String = "",
  val texts: List<String> = emptyList(),
  val source: VmOptionsConfig? = null,
  val replacements: Map<String, String> = emptyMap()
) {
  // Applies every mapping, in order, to each text.
  fun applyReplacements(mappings: Map<String, String>) = texts.map {
    var result = it

    // Each mapping runs on the output of the ones before it, so {"a" to "b", "b" to "c"} turns "a"
    // into "c".
    mappings.forEach { mapping ->
      result = result.replace(mapping.key, mapping.value)
    }

    result
  }

  fun withReplacement(pair: Pair<String, String>) = ReplacementRules(name, texts, source, replacements + pair)
  /**
   * On a duplicate key the new value wins, and the result is a new instance, so the receiver is
   * left unchanged.
   */
  fun withReplacements(map: Map<String, String>) = ReplacementRules(name, texts, source, replacements + map)
}
