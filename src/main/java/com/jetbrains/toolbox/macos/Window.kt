/*
 * Reaches the native window behind an AWT window and asks its delegate to refresh colors or
 * full-screen buttons. Both update functions run their work through invokeLaterIfNeeded and
 * resolve the native pointer by reflection on JDK internals. They send the message only if the
 * delegate reports that it responds to the selector. Any reflection failure is logged and becomes
 * ID.NIL rather than an exception.
 */
package com.jetbrains.toolbox.macos

import com.jetbrains.toolbox.desktop.threading.invokeLaterIfNeeded
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.createSelector
import com.jetbrains.toolbox.platform.os.mac.interop.Foundation.invoke
import com.jetbrains.toolbox.platform.os.mac.interop.ID
import java.awt.Component
import java.awt.Window
import org.tinylog.kotlin.Logger

private const val UPDATE_COLORS_SELECTOR_NAME = "updateColors"

private const val UPDATE_FULL_SCREEN_BUTTONS_SELECTOR_SIMPLE_FULL_SCREEN_NAME =
    "updateFullScreenButtons"

fun updateColors(awtWindow: java.awt.Window) {
    invokeLaterIfNeeded {
        val windowPtr = macosWindowPtr(awtWindow)
        val delegate = invoke(windowPtr, "delegate")
        val sel = createSelector(UPDATE_COLORS_SELECTOR_NAME)
        // The respondsToSelector check skips delegates that do not implement this method instead
        // of sending them an unrecognized message.
        if (invoke(delegate, "respondsToSelector:", sel).toBoolean()) {
            invoke(delegate, UPDATE_COLORS_SELECTOR_NAME)
        }
    }
}

fun updateFullScreenButtons(awtWindow: java.awt.Window) {
    invokeLaterIfNeeded {
        val sel =
            createSelector(UPDATE_FULL_SCREEN_BUTTONS_SELECTOR_SIMPLE_FULL_SCREEN_NAME)
        val windowPtr = macosWindowPtr(awtWindow)
        val delegate = invoke(windowPtr, "delegate")
        if (invoke(delegate, "respondsToSelector:", sel).toBoolean()) {
            invoke(delegate, UPDATE_FULL_SCREEN_BUTTONS_SELECTOR_SIMPLE_FULL_SCREEN_NAME)
        }
    }
}

fun macosWindowPtr(w: Window): ID {
    try {
        val cPlatformWindow = getPlatformWindow(w)
        if (cPlatformWindow != null) {
            // The ptr field is declared on the platform window's superclass, so the lookup goes
            // one level up; if the hierarchy differs, the thrown exception is caught below and NIL
            // is returned.
            val cWindowField = cPlatformWindow.javaClass.superclass.getDeclaredField("ptr")
            cWindowField.isAccessible = true
            return ID(cWindowField.getLong(cPlatformWindow))
        }
    } catch (t: Throwable) {
        Logger.warn(t, "Fail to get platform window from awt window.")
    }
    return ID.NIL
}

private fun getPlatformWindow(w: Window): Any? {
    try {
        val awtAccessorClass = Class.forName("sun.awt.AWTAccessor")
        val accessorInstance = awtAccessorClass.getMethod("getComponentAccessor").invoke(null)
        val accessorImplClass = accessorInstance.javaClass
        val getPeerMethod =
            accessorImplClass.getMethod("getPeer", Component::class.java)
        // Accessibility is forced because the accessor implementation class may not be public.
        getPeerMethod.isAccessible = true
        val cWindowPeer = getPeerMethod.invoke(accessorInstance, w)
        if (cWindowPeer != null) {
            val cWindowPeerClass = cWindowPeer.javaClass
            // getDeclaredMethod only sees methods declared on the peer's own class, not inherited
            // ones.
            val getPlatformWindowMethod = cWindowPeerClass.getDeclaredMethod("getPlatformWindow")
            val cPlatformWindow = getPlatformWindowMethod.invoke(cWindowPeer)
            if (cPlatformWindow != null) {
                return cPlatformWindow
            }
        }
    } catch (t: Throwable) {
        Logger.warn(t, "Fail to get cPlatformWindow from awt window.")
    }
    return null
}
