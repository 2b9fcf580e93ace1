/*
 * Keeps one ManagedItemHandle for each InstalledTool whose settings give an authenticated plugins
 * URL, and each handle is backed by a LocalHttpHandler registered with StateFactory. Handles are
 * made on demand through getHandle, and for every stored tool whenever toolboxContext emits an
 * event. Both paths run createHandle under the same ReentrantLock, and the sessions map keeps the
 * first handle made for each tool.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.HttpDownloader
import com.jetbrains.toolbox.InstalledTool
import com.jetbrains.toolbox.InstallerHandler
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ToolboxOwner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.tinylog.kotlin.Logger

class SessionRegistry(private val toolboxContext: ToolboxOwner, private val storage: InstallerHandler, private val settingsManager: SettingsManager) : ItemHandleFactory {
	private val lock = ReentrantLock()
	private val stateFactory by lazy { StateFactory.instance }
	private val sessions = ConcurrentHashMap<InstalledTool, ManagedItemHandle>()

	init {
		// The subscription starts at construction, so each event rescans storage.get() and runs
		// createHandle for every tool that qualifies.
		toolboxContext.getEvents().subscribe { syncItems(storage.get()) }
	}

	override fun getHandle(item: InstalledTool): ItemHandle? {
		return lock.withLock { createHandle(item) }
	}

	private fun syncItems(localItems: List<InstalledTool>) {
		lock.withLock {
			val items = localItems
					.mapNotNull {
						val authServer = it.getSettings().getAuthServer()
						val authenticatedPluginsUrl = authServer?.getAuthenticatedPluginsUrl()
						if (authServer != null && authenticatedPluginsUrl != null)
							it to authenticatedPluginsUrl
						else null
					}
			if (items.isNotEmpty()) items.forEach { entry ->
				createHandle(entry.first)
			}
		}
	}

	private fun createHandle(item: InstalledTool): ManagedItemHandle? {
		val authServer = item.getSettings().getAuthServer()
		val endpoint = authServer?.getAuthenticatedPluginsUrl() ?: return null

		val name = StringBuilder("${item.getProduct().getCode()}").append("").append("${item.getProduct().getVersion()}").append("").append(item.getId()).toString()
		val executor = HttpDownloader(settingsManager)
		val handlerFun = ResponseBodyLambda(this, endpoint, executor)
		val handler = stateFactory.register(LocalHttpHandler(name, endpoint.getBaseUrl(), executor, handlerFun))
		val local = ManagedItemHandle(handler.urlFor(endpoint.getPath()), handler, endpoint)
		// The new handler is already registered at this point. If a handle already exists for this
		// item, the new registration is released and the existing handle is returned, so repeated
		// calls never replace a session.
		val existing = sessions.putIfAbsent(item, local)
		return if (existing == null) {
			Logger.a(SessionLogger(local))
			local
		} else {
			local.release()
			existing
		}
	}
}
