package com.jetbrains.toolbox.tools.model

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind.EXACTLY_ONCE
import kotlin.contracts.contract

/**
 * Data that one feature keeps with an installed tool. Each feature registers the serializers of its
 * extensions through an [ExtensionRegistrar], so the list serializes polymorphically.
 */
interface ToolExtension

/**
 * Each extension of type E, or one new one if none exists, is replaced by the block's result; null
 * removes it or adds nothing.
 */
@OptIn(ExperimentalContracts::class)
inline fun <reified E : ToolExtension> InstalledTool.withModifiedExtension(block: (E?) -> E?): InstalledTool {
  return if (extensions.none { it is E }) {
    copy(
      extensions = extensions + listOfNotNull(block(null)),
    )
  } else {
    copy(
      extensions = extensions.mapNotNull {
        if (it is E) {
          block(it)
        } else {
          it
        }
      },
    )
  }
}

@OptIn(ExperimentalContracts::class)
inline fun <reified E : ToolExtension> InstalledTool.withModifiedExtensionIfExists(block: (E?) -> E?): InstalledTool {
  contract {
    callsInPlace(block)
  }

  // The block only runs for an existing extension; nothing is added otherwise.
  return withModifiedExtension<E> { it?.let(block) }
}

@OptIn(ExperimentalContracts::class)
inline fun <reified E : ToolExtension> InstalledTool.withExtension(block: (E?) -> E): InstalledTool {
  contract {
    callsInPlace(block, EXACTLY_ONCE)
  }

  // The block returns non-null, so an existing E is replaced, never dropped; a new one goes at the
  // end.
  if (extensions.any { it is E }) {
    return withModifiedExtension<E>(block)
  }

  return copy(
    extensions = extensions + block(null),
  )
}

/**
 * Removes every extension that is an E, subtypes included.
 */
inline fun <reified E : ToolExtension> InstalledTool.withoutExtension(): InstalledTool =
  copy(
    extensions = extensions.filterNot { it is E },
  )
