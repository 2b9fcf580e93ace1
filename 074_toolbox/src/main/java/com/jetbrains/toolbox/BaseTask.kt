/*
 * Builds a list of ToolboxItem entries by matching applications found on disk against a remote
 * feed. parseFeed indexes the feed by a derived key into appsByKey and gathers lowercase
 * searchTerms, then calls the subclass's finishScan. finishScan is expected to call scanPath or
 * addValidItem, which append to results. parseFeed returns results, so a scan only sees feed data
 * indexed by earlier parseFeed calls. On macOS and other platforms, scanPath chooses a different
 * manifest file, and loadManifest turns that manifest plus the feed entry into an item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppManifest
import com.jetbrains.toolbox.model.FeedItem
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.util.Base64

/**
 * Matches installed applications against the remote feed. Holds the feed-matching state
 * (appsByKey / searchTerms / results) and the manifest loading logic so subclasses only implement
 * the trailing scan step.
 */
abstract class BaseTask(private val resolver: TaskContext) {
	/**
	 * Feed entries keyed by metadata string plus an optional suffix; loadManifest looks them up by
	 * the manifest's feedKey. It is not cleared between parseFeed calls.
	 */
	private val appsByKey = mutableMapOf<String, JsonObject>()
	/**
	 * Lowercase words longer than three characters, taken from feed keywords and names and used by
	 * isIgnoredApp. They accumulate across parseFeed calls, and duplicates are kept.
	 */
	private val searchTerms = mutableListOf<String>()
	/**
	 * Output of one parseFeed call; it is cleared at the start and filled during finishScan.
	 */
	private val results = mutableListOf<ToolboxItem>()

	/**
	 * Each feed item is handled in its own try, so one malformed item is logged and skipped
	 * without stopping the loop.
	 */
	fun parseFeed(remoteFeed: List<FeedItem>): List<ToolboxItem> {
		results.clear()

		for (remoteFeedItem in remoteFeed) {
			try {
				val appDetails = remoteFeedItem.toJsonObject()

				val appMetadata = appDetails[Glyphful.g(51, 1848, f=true)]?.asJsonObject()?.get(
					Glyphful.g(8, 1848, f=true)
				)?.primitiveStringOrDefault("")
				if (appMetadata != null && appMetadata.isNotEmpty()) {
					val endLocationValue = appDetails[Glyphful.g(42, 1848, f=true)].primitiveStringOrDefault("")
					// The key is the metadata string, with a fixed suffix added only when the
					// end-location value ends with a given marker, so two feed items can share
					// metadata and still get distinct keys.
					val pocIdentifier = appMetadata + if (endLocationValue.endsWith(Glyphful.g(39, 1848, f=true))) Glyphful.g(61, 1848, f=true) else ""

					// An already known entry is only replaced by one with a lower priority value.
					val existingDetails = appsByKey[pocIdentifier]
					// Example: if the stored entry's priority is 5 and the new item's is 3, the
					// new one replaces it. A missing stored priority reads as 0, so only a
					// negative priority replaces it.
					if (existingDetails == null || remoteFeedItem.priority < existingDetails[Glyphful.g(7, 1848, f=true)].asJsonObject()!![Glyphful.g(41, 1848, f=true)].primitiveIntOrDefault(0)) {
						appsByKey[pocIdentifier] = appDetails

						// Example: keywords "  Foo bar Editor" become "foo" and "bar", both
						// dropped as too short, and "editor", which is kept.
						val keywords = remoteFeedItem.keywords.split(" ").filter { word -> !word.isBlank() }.map { word -> word.trim().toLowerCase() }.filter { word -> word.length > 3 }
						searchTerms.addAll(keywords)

						val title = remoteFeedItem.name.toLowerCase()
						if (title.length > 3) {
							searchTerms.add(title)
						}
					}
				}
			} catch (exception: Throwable) {
				Logger.error(exception, Glyphful.g(24, 1848, f=true) + remoteFeedItem.id + " " + remoteFeedItem.name + Glyphful.g(29, 1848, f=true) + exception.message)
			}
		}

		Logger.info(Glyphful.g(25, 1848, f=true) + appsByKey.keys.joinToString(Glyphful.g(35, 1848, f=true)))
		Logger.info(Glyphful.g(17, 1848, f=true) + searchTerms.joinToString(Glyphful.g(19, 1848, f=true)))

		// The subclass scan runs only after all feed items are indexed, so lookups in loadManifest
		// see the full feed.
		finishScan()

		return results
	}

	/** Called once the feed has been parsed. */
	abstract fun finishScan()

	/**
	 * Returns true when the name matches one of the fixed exclusions or contains one of the
	 * search terms collected from the feed.
	 */
	protected fun isIgnoredApp(appName: String): Boolean {
		// These three fixed substrings are matched case-insensitively, before any feed term is
		// checked.
		if (appName.contains(Glyphful.g(52, 1848, f=true), true)) {
			return true
		}

		if (appName.contains(Glyphful.g(18, 1848, f=true), true)) {
			return true
		}

		if (appName.contains(Glyphful.g(0, 1848, f=true), true)) {
			return true
		}

		val lowercaseName = appName.toLowerCase()
		for (searchTerm in searchTerms) {
			// A substring match is enough, so a term like "editor" also ignores "Editor Helper".
			if (searchTerm.length > 3 && lowercaseName.contains(searchTerm)) {
				return true
			}
		}

		return false
	}

	/**
	 * A missing or empty path is skipped silently. windowsUninstall is passed on only on the
	 * non-macOS branch.
	 */
	protected fun scanPath(candidatePath: String, windowsUninstall: String? = null) {
		if (candidatePath.isEmpty()) {
			return
		}

		val candidateFile = File(candidatePath);
		if (!candidateFile.exists()) {
			return
		}

		if (AppEnvironment.instance.isMac) {
			// On macOS only paths with a specific ending are read, and the manifest is looked up
			// under a different relative name than on other platforms.
			if (!candidatePath.endsWith(Glyphful.g(60, 1848, f=true))) {
				return
			}

			val normalizedPath = candidateFile.canonicalPath;
			val manifestPath = File(candidateFile, Glyphful.g(27, 1848, f=true)).absolutePath;
			loadManifest(normalizedPath, manifestPath)
			return
		}

		val normalizedPath = candidateFile.canonicalPath
		val manifestPath = File(candidateFile, Glyphful.g(32, 1848, f=true)).absolutePath
		loadManifest(normalizedPath, manifestPath, windowsUninstall)
	}

	private fun loadManifest(normalizedPath: String, manifestPath: String, windowsUninstall: String? = null) {
		val manifestFile = File(manifestPath)
		val manifestFileExists = manifestFile.exists();

		Logger.info(Glyphful.g(22, 1848, f=true) + manifestPath + Glyphful.g(16, 1848, f=true) + manifestFileExists)
		if (!manifestFileExists) {
			return;
		}

		// Manifests larger than 1024 bytes are rejected before they are read.
		if (manifestFile.length() > 1024) {
			Logger.b(manifestPath + Glyphful.g(58, 1848, f=true))
			return
		}

		val manifestContentString: String
		try {
			manifestContentString = manifestFile.readText();
		} catch (exception: IOException) {
			Logger.d(exception)
			return
		}

		Logger.info(Glyphful.g(33, 1848, f=true) + normalizedPath + Glyphful.g(63, 1848, f=true) + manifestContentString)

		val projectRootFile = manifestFile.parentFile
		val stagingFile = FileCopier.resolveChild(projectRootFile, Glyphful.g(3, 1848, f=true))

		val appVersionExecutable = manifestContentString.split("")
		// Only content that splits into exactly two parts continues, and those parts feed the
		// fallback AppManifest.
		if (appVersionExecutable.size != 2) {
			return;
		}

		// A staged manifest file takes precedence when it parses. A parse failure is logged and
		// falls back to the values built from the two split parts.
		val stagedAppManifest = if (stagingFile.exists()) {
			try {
				JsonHelpers.json.decodeFromString(
					AppManifest.serializer(), stagingFile.readText()
				)
			} catch (exception: Throwable) {
				Logger.c(exception, Glyphful.g(44, 1848, f=true))
				null
			}
		} else {
			null
		} ?: AppManifest(appVersionExecutable[1], appVersionExecutable[1], appVersionExecutable[0])

		val appDetailsForThisPoc = appsByKey[stagedAppManifest.feedKey]
		// Apps whose key was not indexed by parseFeed yield no item.
		if (appDetailsForThisPoc == null) {
			Logger.b(Glyphful.g(38, 1848, f=true) + stagedAppManifest.feedKey)
			return
		}

		// Allow overriding values in the feed.
		val remoteAppDetails = appDetailsForThisPoc.toMutableMap()

		// The !! throws if this lookup yields null. That exception is not caught here, so it
		// leaves scanPath.
		val securityDetails = remoteAppDetails[Glyphful.g(36, 1848, f=true)].asJsonObject()!!.toMutableMap()

		if (AppEnvironment.instance.isMac) {
			securityDetails.putBoolean(Glyphful.g(48, 1848, f=true), false)
		}

		remoteAppDetails.putString(Glyphful.g(46, 1848, f=true), stagedAppManifest.displayVersion)
		remoteAppDetails.putString(Glyphful.g(20, 1848, f=true), stagedAppManifest.version)
		remoteAppDetails.putNestedObject(Glyphful.g(40, 1848, f=true), securityDetails)

		try {
			val iconFilename = stagedAppManifest.iconPath
			if (!iconFilename.isNullOrEmpty()) {
				val projectRootFile = manifestFile.parentFile
				val iconFile = FileCopier.resolveChild(projectRootFile, iconFilename)

				if (iconFile.exists()) {
					val base64IconBytes = Base64.getEncoder().encodeToString(iconFile.readBytes())
					remoteAppDetails.putString(Glyphful.g(54, 1848, f=true), Glyphful.g(9, 1848, f=true) + base64IconBytes);
				}
			}
		} catch (exception: Throwable) {
			Logger.b(exception, Glyphful.g(34, 1848, f=true))
		}

		// Reads back the nested object written just above. A non-empty value names a file that
		// must exist as a regular file under the app path, or the app is skipped.
		val verifySignature = remoteAppDetails[Glyphful.g(40, 1848, f=true)].asJsonObject()!![Glyphful.g(55, 1848, f=true)].stringValue("")
		if (verifySignature.isNotEmpty() && !File(normalizedPath, verifySignature).isFile) {
			Logger.info(Glyphful.g(31, 1848, f=true) + manifestContentString + Glyphful.g(59, 1848, f=true) + verifySignature)
			return
		}

		val uninstallerFile = if (windowsUninstall != null) File(windowsUninstall) else null
		// An existing uninstaller passed by the caller wins. Otherwise a path two levels below the
		// app directory is used.
		val applicationRegistryEntry = if (uninstallerFile != null && uninstallerFile.exists()) {
			uninstallerFile
		} else {
			val OriginalFile1 = File(normalizedPath)
			val OriginalFile2 = FileCopier.resolveChild(OriginalFile1,Glyphful.g(2, 1848, f=true))
			val OriginalFile3 = FileCopier.resolveChild(OriginalFile2,Glyphful.g(4, 1848, f=true))
			OriginalFile3
		}

		// A missing entry on Windows is only logged. The item is still created, with a null
		// uninstallCommand.
		if (AppEnvironment.instance.isWindows && !applicationRegistryEntry.exists()) {
			Logger.b(Glyphful.g(10, 1848, f=true) + normalizedPath)
		}

		val toolboxItem = ToolboxItem.create(
			minimalDetails = JsonHelpers.fromMap(remoteAppDetails),
			path = normalizedPath,
			prerequisites = resolver.resolve(File(normalizedPath), appDetailsForThisPoc[Glyphful.g(45, 1848, f=true)].stringValue(), Glyphful.g(49, 1848, f=true) + stagedAppManifest.version, true),
			uninstallCommand = if (applicationRegistryEntry.exists()) applicationRegistryEntry.canonicalPath else null
		)

		Logger.info(Glyphful.g(28, 1848, f=true) + toolboxItem + Glyphful.g(57, 1848, f=true) + normalizedPath)

		results.add(toolboxItem)
	}

	/**
	 * Lets subclasses add items built another way, dropping any whose isValid is false.
	 */
	protected fun addValidItem(item: ToolboxItem) {
		if (!item.isValid()) {
			Logger.c(Glyphful.g(11, 1848, f=true) + item.name)
			return
		}

		results.add(item)
	}
}
