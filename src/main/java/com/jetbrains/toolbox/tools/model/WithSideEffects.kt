package com.jetbrains.toolbox.tools.model

/**
 * Something a handler changes on a tool that other handlers may depend on (its icon, its
 * application directory, the location of its VM options file, ...).
 */
interface SideEffect

/** The handler may change the tool's icon. */
object ToolIconSideEffect : SideEffect

/** The handler may move or rename the tool's application directory. */
object ApplicationDirectorySideEffect : SideEffect

/**
 * A handler that declares what it changes ([sideEffects]) and what it must see done before it
 * runs ([runAfter]); [sortedTopologically] orders handlers by these declarations.
 */
interface WithSideEffects {
  val sideEffects: Collection<SideEffect> get() = emptyList()
  val runAfter: Collection<SideEffect> get() = emptyList()
}

/**
 * Orders the handlers so that each one runs after every handler that produces a side effect it
 * waits for. Handlers that do not depend on each other keep their order in the list. Handlers
 * caught in a dependency cycle keep their list order after all the others.
 */
fun <T : WithSideEffects> List<T>.sortedTopologically(): List<T> {
  val remaining = toMutableList()
  val sorted = ArrayList<T>(size)
  while (remaining.isNotEmpty()) {
    val next = remaining.firstOrNull { candidate ->
      candidate.runAfter.none { effect ->
        remaining.any { other -> other !== candidate && effect in other.sideEffects }
      }
    }
    if (next == null) {
      sorted += remaining
      break
    }
    sorted += next
    remaining.remove(next)
  }
  return sorted
}
