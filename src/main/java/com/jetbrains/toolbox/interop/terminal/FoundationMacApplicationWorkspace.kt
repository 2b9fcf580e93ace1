/*
 * Finds which installed macOS applications can open a terminal content type, and reads their
 * bundle ID, display name and declared types through Objective-C calls made with the Foundation
 * helpers. Each content-type identifier is turned into a UTType. NSWorkspace then returns
 * application URLs, and each URL is turned into metadata from its NSBundle info dictionary. An
 * application counts only if one of its CFBundleDocumentTypes entries has the Shell role and lists
 * that type. Both lookups run inside an autorelease pool, so temporary Objective-C objects are
 * released when the block ends. Opening a file is passed to MacOpenCommand.
 */
package com.jetbrains.toolbox.interop.terminal

import com.jetbrains.toolbox.platform.os.mac.interop.Foundation
import com.jetbrains.toolbox.platform.os.mac.interop.ID
import com.sun.jna.NativeLibrary
import java.nio.file.Path

/**
 * NativeLibrary.getInstance loads the framework the first time this property is read, and later
 * reads reuse the same instance.
 */
private val uniformTypeIdentifiers by lazy { NativeLibrary.getInstance("UniformTypeIdentifiers") }

private const val SHELL_APPLICATION_ROLE = "Shell"

internal class FoundationMacApplicationWorkspace(
  private val openCommand: MacOpenCommand = MacOpenCommand(),
) : MacApplicationWorkspace {
  /**
   * The framework is loaded first so the UTType class can be found. The default handler is
   * reported only if it also declares the Shell role for this type, so it can be null even when
   * the system has a default.
   */
  override fun findHandlers(contentType: MacTerminalContentType): MacContentTypeHandlers = Foundation.NSAutoreleasePool().use {
    loadUniformTypeIdentifiers()
    val type = Foundation.invoke(
      Foundation.getClass("UTType"),
      "typeWithIdentifier:",
      Foundation.nsString(contentType.identifier),
    )
    // typeWithIdentifier: returns nil for an identifier the system does not know, and this gives
    // no default handler and an empty list.
    if (type == ID.NIL) return@use MacContentTypeHandlers(contentType, null, emptyList())

    val workspace = Foundation.invoke(Foundation.getClass("NSWorkspace"), "sharedWorkspace")
    val applicationUrls = readArray(
      Foundation.invoke(workspace, "URLsForApplicationsToOpenContentType:", type),
    )
    // Applications whose bundle cannot be read, or that do not list this type under the Shell
    // role, are dropped, and the order of the workspace array is kept.
    val bundleIds = applicationUrls
      .mapNotNull(::applicationMetadata)
      .filter { contentType in it.shellContentTypes }
      .map { it.bundleId }
    val defaultBundleId = Foundation.invoke(
      workspace,
      "URLForApplicationToOpenContentType:",
      type,
    ).takeIf { it != ID.NIL }?.let(::applicationMetadata)
      ?.takeIf { contentType in it.shellContentTypes }
      ?.bundleId
    MacContentTypeHandlers(contentType, defaultBundleId, bundleIds)
  }

  /**
   * Returns null when no application is registered for the bundle ID or when its bundle metadata
   * cannot be read.
   */
  override fun findApplication(bundleId: String): MacApplicationMetadata? = Foundation.NSAutoreleasePool().use {
    val workspace = Foundation.invoke(Foundation.getClass("NSWorkspace"), "sharedWorkspace")
    val applicationUrl = Foundation.invoke(
      workspace,
      "URLForApplicationWithBundleIdentifier:",
      Foundation.nsString(bundleId),
    ).takeIf { it != ID.NIL } ?: return@use null
    applicationMetadata(applicationUrl)
  }

  override suspend fun openFile(applicationBundleId: String, file: Path): MacOpenResult {
    return openCommand.open(applicationBundleId, file)
  }

  /**
   * Returns null if the bundle cannot be opened or has no identifier or path. The display name is
   * not checked and may be null.
   */
  private fun applicationMetadata(applicationUrl: ID): MacApplicationMetadata? {
    val bundle = Foundation.invoke(Foundation.getClass("NSBundle"), "bundleWithURL:", applicationUrl)
    if (bundle == ID.NIL) return null
    val bundleId = Foundation.toStringViaUTF8(Foundation.invoke(bundle, "bundleIdentifier")) ?: return null
    val applicationPath = Foundation.toStringViaUTF8(Foundation.invoke(applicationUrl, "path")) ?: return null
    val fileManager = Foundation.invoke(Foundation.getClass("NSFileManager"), "defaultManager")
    val displayName = Foundation.toStringViaUTF8(
      Foundation.invoke(fileManager, "displayNameAtPath:", Foundation.nsString(applicationPath)),
    )
    return MacApplicationMetadata(bundleId, displayName, readShellContentTypes(bundle))
  }

  /**
   * Skips entries with any role other than Shell and entries without LSItemContentTypes. Only
   * identifiers that match a MacTerminalContentType entry are kept, and duplicates across entries
   * collapse in the set.
   */
  private fun readShellContentTypes(bundle: ID): Set<MacTerminalContentType> {
    val documentTypes = Foundation.invoke(
      bundle,
      "objectForInfoDictionaryKey:",
      Foundation.nsString("CFBundleDocumentTypes"),
    )
    if (documentTypes == ID.NIL) return emptySet()
    return buildSet {
      for (documentType in readArray(documentTypes)) {
        val role = Foundation.toStringViaUTF8(
          Foundation.invoke(documentType, "objectForKey:", Foundation.nsString("CFBundleTypeRole")),
        )
        if (role != SHELL_APPLICATION_ROLE) continue
        val contentTypes = Foundation.invoke(documentType, "objectForKey:", Foundation.nsString("LSItemContentTypes"))
          .takeIf { it != ID.NIL } ?: continue
        val identifiers = readArray(contentTypes).mapNotNull(Foundation::toStringViaUTF8)
        addAll(MacTerminalContentType.entries.filter { it.identifier in identifiers })
      }
    }
  }

  /**
   * Calls count once, then objectAtIndex: for each index from zero up to count, so an empty array
   * gives an empty list.
   */
  private fun readArray(array: ID): List<ID> =
    List(Foundation.invoke(array, "count").toLong().toInt()) { index ->
      Foundation.invoke(array, "objectAtIndex:", index.toLong())
    }
}

// Forces the UniformTypeIdentifiers framework to load so that UTType is available
private fun loadUniformTypeIdentifiers() {
  uniformTypeIdentifiers
}
