package unnamed

import com.sun.jna.Callback

/** Holds the native callbacks that java won't gc. */
object NativeCallbackHolder {
    private val nativeCallbacks = mutableListOf<Callback>()

    fun <T : Callback> hold(callback: T): T {
        nativeCallbacks.add(callback)
        return callback
    }

    fun drop(callback: Callback): Boolean {
        return nativeCallbacks.remove(callback)
    }
}
