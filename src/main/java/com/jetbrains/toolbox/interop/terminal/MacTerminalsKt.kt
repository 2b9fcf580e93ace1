/*
 * Joins merged handler declarations with app metadata to build the terminal choices: handlers are
 * grouped by lowercased bundle ID, matched to metadata, and turned into terminals. Selectable
 * terminals are sorted by name and then by ID, while automatic launches follow the default handler
 * order.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalId

/**
 * Keeps terminal apps that can open at least one generated command file.
 */
internal fun resolveMacTerminals(
  handlers: MacTerminalHandlers,
  applicationMetadata: Map<String, MacApplicationMetadata>
): MacTerminals {
  // Casing variants such as com.A.Term and com.a.term share one entry, so metadata keys must be
  // lowercased to match.
  val contentTypesByBundleId =
    buildMap<
      String,
      MutableList<MacTerminalContentType>
    > {
      for ((bundleId, contentType) in handlers.handlers) {
        getOrPut(
            normalizedBundleId(bundleId)
          ) {
            mutableListOf()
          }
          .add(contentType)
      }
    }

  val terminalsByBundleId =
    buildMap {
      for ((bundleId, contentTypes) in
        contentTypesByBundleId) {
        // Bundle IDs without metadata are dropped, the terminal keeps the metadata's casing, and a
        // null or blank display name falls back to the bundle ID.
        val metadata =
          applicationMetadata[bundleId]
            ?: continue
        put(
          bundleId,
          MacTerminal(
            metadata.bundleId,
            TerminalApplication(
              id = macTerminalId(metadata.bundleId),
              productName =
                metadata.displayName?.takeIf(
                  String::isNotBlank
                ) ?: metadata.bundleId
            ),
            contentTypes.distinct()
          )
        )
      }
    }

  val selectable =
    terminalsByBundleId.values.sortedWith(
      compareBy(
        { it.application.productName.lowercase() },
        { it.application.id.value }
      )
    )
  // Defaults without a resolved terminal are skipped, and repeated launches are removed.
  val automatic =
    handlers.defaultHandlers
      .mapNotNull { handler ->
        terminalsByBundleId[
            normalizedBundleId(handler.bundleId)
          ]
          ?.let {
            MacTerminalLaunch(
              it,
              handler.contentType
            )
          }
      }
      .distinct()
  return MacTerminals(automatic, selectable)
}

internal fun macTerminalId(bundleId: String): TerminalId {
  return TerminalId("macos:$bundleId")
}

internal fun normalizedBundleId(bundleId: String): String {
  return bundleId.lowercase()
}
