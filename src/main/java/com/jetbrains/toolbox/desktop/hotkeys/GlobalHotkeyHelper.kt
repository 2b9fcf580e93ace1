package com.jetbrains.toolbox.desktop.hotkeys

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.desktop.tray.TrayIconRefProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.window.GlobalHotkeyEntity
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import kotlinx.coroutines.awaitCancellation
import org.tinylog.kotlin.Logger

object GlobalHotkeyHelper {
    /**
     * Initializes the native global hotkeys handler and keeps the registered hotkeys in sync with
     * [GlobalHotkeyEntity] until cancelled, then releases the handler.
     */
    suspend fun handleGlobalHotkeys(statisticsManager: StatisticsManager, trayIconRefProvider: TrayIconRefProvider) {
        Logger.info("Initializing global hotkeys")
        // Suspends until the tray icon pointer is published, because native initialization needs
        // the status item instance.
        val iconPtr = trayIconRefProvider.getTrayIconPtr().firstNotNull()
        val hotkeysPtr = interop.initGlobalHotkey(iconPtr)
        // On failure this suspends until cancelled without entering the try block, so destroy is
        // never called for a null handler.
        if (hotkeysPtr == null) {
            Logger.warn("Global hotkey initialization failed. Skipping global hotkeys registration")
            awaitCancellation()
        }
        // Holds strong references to the callbacks passed to native code.
        val callbacks = HashSet<HotkeyCallback>()
        try {
            // Each emission carries the full set of hotkeys. Clearing everything first and then
            // re-registering prevents duplicate registrations of unchanged hotkeys.
            query { GlobalHotkeyEntity.all() }.collect { hotkeys ->
                interop.unregisterGlobalHotkeys(hotkeysPtr)
                // Old callbacks are dropped only after native code has unregistered them. JNA
                // callbacks whose Java object is garbage-collected must not be invoked from native
                // code.
                callbacks.clear()
                for (entity in hotkeys) {
                    val hotkey = Hotkey.fromString(entity.shortcut) ?: continue
                    val callback = object : HotkeyCallback {
                        override fun callback() {
                            entity.onPressed(statisticsManager)
                        }
                    }
                    callbacks.add(callback)
                    interop.registerGlobalHotkey(hotkeysPtr, hotkey.modifiers.encode(), hotkey.key.code, callback)
                }
            }
            // Keeps the handler alive until cancellation, even if the query flow completes.
            awaitCancellation()
        } finally {
            Logger.info("Destroying global hotkeys handler")
            interop.destroyGlobalHotkey(hotkeysPtr)
        }
    }

    private val interop: GlobalHotkeyInterop by lazy {
        try {
            Native.load("jetbrains-toolbox-interop", GlobalHotkeyInterop::class.java)
        } catch (e: Throwable) {
            Logger.error(e, "Failed to load jetbrains-toolbox-interop")
            object : GlobalHotkeyInterop {
                override fun initGlobalHotkey(trayIconRef: Pointer): Pointer? = null

                override fun registerGlobalHotkey(hotkeyInteropPtr: Pointer, keyModifiers: Int, keyCode: Int, callback: HotkeyCallback) {}

                override fun unregisterGlobalHotkeys(hotkeyInteropPtr: Pointer) {}

                override fun destroyGlobalHotkey(hotkeyInteropPtr: Pointer) {}
            }
        }
    }

    interface GlobalHotkeyInterop : Library {
        /**
         * Initializes the global hotkeys handling event loop that waits for [com.jetbrains.toolbox.window.GlobalHotkeyEntity] changes
         * and adds/removes [GlobalHotkey]s accordingly.
         *
         * Note: Assumes that there is only one instance of hotkeys at a time. If this is not the case, the behavior is undefined.
         * The caller should call this function once and cache the returned pointer.
         *
         * @param trayIconRef A pointer to the NSStatusItem instance. Needs to be an instance in order to initialize NSWindow as it is required by NSEvent globalMonitorForEventsMatchingMask.
         * @return A pointer to the global hotkeys handler object, or null if it cannot be initialized.
         */
        fun initGlobalHotkey(trayIconRef: Pointer): Pointer?

        /**
         * Registers a global hotkey event monitor. When the hotkey is pressed, the provided [callback] is
         * executed.
         *
         * @param hotkeyInteropPtr Pointer to GlobalHotkeysAppDelegate.
         * @param keyModifiers Selects which keyboard modifiers should be pressed for the [keyCode] to trigger the event.
         * Expected values are from [com.jetbrains.toolbox.desktop.input.KeyboardModifiers.encode].
         * @param keyCode Numeric identifier that specifies which physical key should be pressed for the event to be triggered.
         * @param callback Called every time a valid key combination pressed.
         */
        fun registerGlobalHotkey(hotkeyInteropPtr: Pointer, keyModifiers: Int, keyCode: Int, callback: HotkeyCallback)

        /**
         * Unregisters all global hotkeys.
         */
        fun unregisterGlobalHotkeys(hotkeyInteropPtr: Pointer)

        /**
         * Unregister all global hotkeys and release resources used by the monitor.
         */
        fun destroyGlobalHotkey(hotkeyInteropPtr: Pointer)
    }

    interface HotkeyCallback : Callback {
        /**
         * Callback function executed when a global hotkey is pressed.
         */
        fun callback()
    }
}

/** Counts the use of the hotkey, then runs its action. */
private fun GlobalHotkeyEntity.onPressed(statisticsManager: StatisticsManager) {
    statisticsManager.logger.log(Fus.Counters.WindowManagement.globalShortcut, fusEntry, shortcut)
    callback()
}
