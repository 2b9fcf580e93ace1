/*
 * Exposes the system dark-mode setting as a cold flow. Each collector first receives the current
 * value, then a runtime-built Objective-C observer is registered with the distributed notification
 * center, and its one method calls back into Kotlin to re-read the setting. A handle bundles what
 * the close block needs to unregister and release the observer.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.NSAutoreleasePool
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.addMethod
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.allocateObjcClassPair
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.createSelector
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.getClass
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.invoke
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.nsString
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.registerObjcClassPair
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.toStringViaUTF8
import com.jetbrains.toolbox.platform.os.mac.interop.ID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.tinylog.Logger

// Native callback invoked by the Objective-C runtime when the theme changes
private fun interface Callback : com.sun.jna.Callback {
	fun callback()
}

/**
 * A [Flow] that emits true if the macOS theme is dark mode.
 */
val macosThemeFlow: Flow<Boolean> = callbackFlow {
	// Send the current theme state
	send(getMacosThemeIsDark())

	// Runs on whatever thread delivers the notification, so it uses non-suspending trySend; if the
	// channel cannot take the value, the value is dropped rather than blocking the caller.
	val callback = Callback {
		val isDark = getMacosThemeIsDark()
		trySend(isDark)
		Logger.debug { "macOS theme changed to isDark=$isDark" }
	}

	// Holding the callback here keeps it reachable until the flow closes, since JNA may free a
	// callback's native stub once the Kotlin object is collected.
	data class Handle(
		val center: ID,
		val observerDelegate: ID,
		val className: String,
		val callback: Callback
	)

	val handle = NSAutoreleasePool().use {
		val sel = createSelector("handleThemeChanged:")
		/**
		 * The timestamp suffix gives each collection its own class name, because a class whose
		 * name is already registered cannot be allocated again with a new callback.
		 */
		var className = "NSColorChangesObserver_" + System.currentTimeMillis()
		var cls = getClass(className)

		/**
		 * If a class with this name already exists, it is reused as is, and its method keeps
		 * whatever callback it was first built with.
		 */
		if (cls == ID.NIL) {
			val superclass = getClass("NSObject")
			cls = allocateObjcClassPair(superclass, className)
			if (cls == ID.NIL) {
				throw RuntimeException("Cannot allocate Objective-C class pair for $className")
			}
			if (!addMethod(cls, sel, callback, "v@")) {
				throw RuntimeException("Cannot add observer method to $className")
			}
			registerObjcClassPair(cls)
		}

		// Create an instance of the delegate class
		val observerDelegate = invoke(getClass(className), "new")
		if (observerDelegate == ID.NIL) {
			throw RuntimeException("Failed to create instance of $className")
		}

		// Register observer using NSDistributedNotificationCenter
		val nsDistNotifCenterClass = getClass("NSDistributedNotificationCenter")
		val center = invoke(nsDistNotifCenterClass, "defaultCenter")

		// Register observer for "AppleInterfaceThemeChangedNotification"
		val notificationName = nsString("AppleInterfaceThemeChangedNotification")
		/**
		 * Passing nil as the object subscribes to this notification from any sender.
		 */
		invoke(center, "addObserver:selector:name:object:", observerDelegate, sel, notificationName, ID.NIL)
		Logger.debug { "macOS theme listener set with class $className" }

		Handle(center, observerDelegate, className, callback)
	}

	// await the closing of the flow
	awaitClose {
		try {
			// Clean up the observer when the flow is closed
			NSAutoreleasePool().use {
				if (handle.center != ID.NIL && handle.observerDelegate != ID.NIL) {
					invoke(handle.center, "removeObserver:", handle.observerDelegate)
					invoke(handle.observerDelegate, "release")
					Logger.debug { "macOS theme listener removed for class ${handle.className}" }
				}
			}
		} catch (t: Throwable) {
			// Cleanup failures are logged and swallowed, so closing the flow never throws.
			Logger.warn(t, "Error removing macOS theme listener: ${t.message}")
		}
	}
}

/**
 * Check if macOS theme is dark mode.
 */
fun getMacosThemeIsDark(): Boolean = NSAutoreleasePool().use {
	val nsUserDefaults = getClass("NSUserDefaults")
	val userDefaults = invoke(nsUserDefaults, "standardUserDefaults")
	val appleInterfaceStyle = invoke(userDefaults, "objectForKey:", nsString("AppleInterfaceStyle"))
	val isDarkMode = toStringViaUTF8(appleInterfaceStyle)
	// A missing key yields a null string and therefore false; only a value equal to Dark, ignoring
	// case, gives true.
	isDarkMode?.equals("Dark", ignoreCase = true) == true
}
