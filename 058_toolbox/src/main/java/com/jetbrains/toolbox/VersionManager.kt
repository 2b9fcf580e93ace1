/*
 * Keeps two sorted descriptor lists. installed comes from scanning storage and is exposed as the
 * hidden instances. available comes from installedSource candidates, minus those already present
 * on disk. refresh rebuilds both lists, sets a ready flag under the lock and emits on eventSource
 * if either list changed; runWhenReady depends on that flag. install prepares a cache directory,
 * runs a PatchInstaller and resolves the new descriptor, while allocateSlot picks a free numbered
 * channel directory.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

class VersionManager(
  private val storage: CacheInstaller,
  private val installedSource: ScannerSelector,
  private val downloader: StateManager,
  private val registry: FileArtifactStore,
  private val options: ToolActionLogger
) : InstanceProvider {
	companion object {
		val cleaner = EmptyDirCleaner()
		private val strings = initStrings()

		// Builds the string table from its two encoded segments
		private fun initStrings(): Array<String> {
			val table = Array(33) { "" }
			var count = 0
			count = unpack("", 11, 6, table, count)
			unpack("", 12, 47, table, count)
			return table
		}

		// Each chunk is preceded by a char holding its length, except the first one
		private fun unpack(data: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
			var count = start
			var length = firstLength
			var pos = -1
			while (true) {
				pos++
				table[count++] = decode(key, toChars(data.substring(pos, pos + length)))
				pos += length
				if (pos >= data.length) return count
				length = data[pos].code
			}
		}

		private fun toChars(text: String): CharArray {
			val chars = text.toCharArray()
			if (chars.size < 2) chars[0] = (chars[0].code xor 0xe).toChar()
			return chars
		}

		private fun decode(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 7
					1 -> 88
					2 -> 73
					3 -> 69
					4 -> 39
					5 -> 45
					else -> 14
				}
				chars[index] = (chars[index].code xor (key xor mask)).toChar()
			}
			return String(chars).intern()
		}
	}
	private val installed = LockedList<ProductDescriptor>()
	private val available = LockedList<ProductDescriptor>()
	/**
	 * Set by refresh and never cleared here; lock guards it together with the subscribe step in
	 * runWhenReady.
	 */
	private var closed = false
	private val lock = ReentrantLock()
	private val eventSource = ListenerRegistry<Unit>()
	val eventFlow: StateFlow<Unit>
		get() = eventSource.getFlow()

	fun install(installation: Installation, connection: Connection, handlers: List<BaseInstallHandler>): Pair<ProductDescriptor, ResultValue> {
		val root = installation.product.getInstallPath()
		val entry = installation.entry
		val cache = storage.resolveDir(root, entry)
		if (!cache.exists()) {
			W7.i.b("${strings[18]}$cache")
			cache.mkdirs()
		}

		val infoFile = ProductDescriptor.infoFile(cache)
		val handler = PatchInstaller(entry, installation.settings, cache, infoFile, connection, downloader, handlers)
		val installResult = handler.apply()
		// A FAILED status stops here with the installer's messages, so no descriptor is resolved
		// for a failed install.
		if (installResult.status == InstallStatus.FAILED) ThrowHelper.fail(installResult.messages)

		val newProduct: ProductDescriptor
		try {
			newProduct = storage.resolveProduct(installation.product, cache, entry)
		} catch (ex: Throwable) {
			// newProduct is a val that is read after this block, so ThrowHelper.fail cannot return
			// normally; the original cause is passed along.
			ThrowHelper.fail("${strings[25]}${ex.message}", ex)
		}

		return newProduct to installResult.result
	}

	fun remove(product: ProductDescriptor, connection: Connection) {
		W7.i.b("${strings[4]}$product")
		Uninstaller(product, connection).cleanUp()
	}

	fun removeAsync(product: ProductDescriptor, connection: Connection, callback: () -> Unit = {}) {
		W7.i.b("${strings[5]}$product")
		UpdateInstaller2(product, callback, connection).install()
	}

	fun importFiles(list: List<ProductDescriptor>, connection: Connection, locations: List<File>, callback: (ProductDescriptor) -> Unit) {
		BatchImporter(list, locations, callback, connection).execute()
	}

	fun newSession(product: ProductDescriptor) = ProcessLauncher(product, registry)
	override fun getInstances(): List<ProductDescriptor> = available.getItems()
	override fun getHiddenInstances(): List<ProductDescriptor> = installed.getItems()

	fun refresh() {
		var changed = false

		W7.i.a(strings[32])
		try {
			// Both the stored list and the fresh list are sorted with the same comparator, so
			// areListsEqual ignores scan order and only real differences count as a change.
			val scanned = storage.scan().sortedWith(ProductDescriptor.comparator())
			if (!FileCopier.areListsEqual(installed.getItems(), scanned)) {
				installed.setItems(scanned)
				changed = true
			}
		} catch (ex: Throwable) {
			// On error the list is emptied and counted as a change, so subscribers see the reset.
			installed.clear()
			changed = true
			W7.i.d(ex, strings[24])
		}

		try {
			val published = installedSource.findCandidates()
			// A candidate is dropped when its transformed path exists. On macOS it is also dropped
			// when the install dir's parent holds the child named by strings[1].
			val filtered = published.filterNot { descriptor ->
				val pkgRoot = descriptor.transform()
				val osContainer = if (pkgRoot.exists()) true else {
					if (OsFamily.isMac) {
						FileCopier.resolveChild(descriptor.getInstallDir().parentFile, strings[1]).exists()
					} else {
						false
					}
				}

				osContainer
			}.sortedWith(ProductDescriptor.comparator())
			if (!FileCopier.areListsEqual(available.getItems(), filtered)) {
				available.setItems(filtered)
				changed = true
			}
		} catch (ex: Throwable) {
			available.clear()
			changed = true
			W7.i.d(ex, strings[26])
		}

		lock.lock()
		try {
			// The flag and the notification happen under lock, so runWhenReady either sees closed
			// already set or subscribes before this block runs.
			closed = true
			if (changed) {
				W7.i.b(strings[28])
				notifyChanged(eventSource)
			} else {
				W7.i.a(strings[27])
			}
		} finally {
			lock.unlock()
		}
	}

	fun allocateSlot(entry: ProductEntry): ChannelLocation {
		val packageName = entry.getName()
		val matches = getHiddenInstances().filter { descriptor -> descriptor.getRaw().getName() == packageName }
		val occupied = matches.map{ it.getVersion() }.toSet()

		// Example: if the versions strings[17] followed by 0 and strings[17] followed by 1 are
		// taken, idx 2 is picked. If all 31 values from 0 to 30 are taken, the result is null.
		val channelIndex = (0..30).firstOrNull { idx -> !occupied.contains("${strings[17]}$idx") }
		if (channelIndex != null) {
			val channelName = "${strings[17]}$channelIndex"
			val targetDir = storage.resolveSlotDir(packageName, channelName)
			val location = ChannelLocation(false, targetDir, packageName, channelName)
			// A leftover non-empty directory at the chosen slot is deleted, so the slot starts
			// empty.
			cleaner.deleteIfNotEmpty(location)
			return location
		}

		W7.i.d("${strings[11]}${entry.getSerialized()}${strings[7]}$occupied")
		throw Exception(strings[29])
	}

	fun runWhenReady(callback: () -> Unit) {
		lock.lock()
		try {
			// After a refresh, the callback runs at once on the caller's thread while lock is
			// still held. Otherwise it is wrapped in ReleaseCallback and subscribed to eventFlow.
			if (closed) {
				W7.i.b(strings[30])
				callback.invoke()
			} else {
				W7.i.b(strings[8])
				eventFlow.subscribe(ReleaseCallback(this, callback))
			}
		} finally {
			lock.unlock()
		}
	}
}
