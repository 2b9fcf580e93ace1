package com.jetbrains.toolbox.platform.os.mac.interop

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native
import org.tinylog.kotlin.Logger

/**
 * JNA bindings for the subset of `libproc` used by [com.jetbrains.toolbox.platform.os.mac.MacProcessLister].
 */
internal interface LibProc : Library {

  /**
   * Lists all processes on the system.
   *
   * @param type One of `PROC_ALL_PIDS`, `PROC_PGRP_ONLY`, etc.
   * @param typeInfo Extra information, depending on [type].
   * @param buffer Array to receive the result.
   * @param bufferSize Size of the [buffer] array, in bytes.
   * @return the number of bytes copied to [buffer]
   */
  fun proc_listpids(type: Int, typeInfo: Int, buffer: IntArray, bufferSize: Int): Int

  /**
   * Retrieves the full path of the executable file of a process.
   *
   * @param pid Process ID.
   * @param buffer Array to store the path.
   * @param bufferSize Size of the [buffer] array, in bytes.
   * @return the length of the path copied into [buffer]
   */
  fun proc_pidpath(pid: Int, buffer: ByteArray, bufferSize: Int): Int

  companion object {
    /**
     * Evaluated eagerly with the companion, so a non-macOS host logs an error on first access.
     */
    val INSTANCE: LibProc = if (Os.isMac) {
      try {
        Native.load("proc", LibProc::class.java)
      }
      catch (e: UnsatisfiedLinkError) {
        Logger.warn(e, "Unable to load libproc, skipping any process-related functionality")
        // The stub defers failure: loading succeeds, and every later call throws
        // IllegalStateException.
        createStub()
      }
    }
    else {
      Logger.error("Should be called only on macOS")
      createStub()
    }

    /**
     * Because each method throws, listProcesses only fails when its sequence is iterated, not when
     * called.
     */
    private fun createStub() = object : LibProc {
      // Not recursive: the String argument selects the standard library's error(message) overload.
      private fun error(): Nothing = error("libproc is unavailable; cannot list processes on this platform")
      override fun proc_listpids(type: Int, typeInfo: Int, buffer: IntArray, bufferSize: Int): Int = error()
      override fun proc_pidpath(pid: Int, buffer: ByteArray, bufferSize: Int): Int = error()
    }
  }

}
