/*
 * Removes a tray icon through native Win32 interop. Invoking the object as a function does the
 * same as remove().
 */
package unnamed

import com.jetbrains.toolbox.interop.NativeInteropWin32

internal class TrayIconRemoveAction(private val icon: TrayIcon) : () -> Unit {
  fun remove() {
    NativeInteropWin32.removeTrayIcon(icon.trayIconPtr)
  }

  override operator fun invoke() = remove()
}
