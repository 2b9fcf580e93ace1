/*
 * Maps libc's System V semaphore functions through JNA and loads them on first access to INSTANCE.
 * semctl has two overloads: the plain four-argument form, and one with five NativeLong slots
 * before arg that XSISemaphore uses on ARM macOS.
 */
package com.jetbrains.toolbox.ipc

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.Structure

interface XSISemaphoreSysCalls : Library {
  companion object {
    val INSTANCE: XSISemaphoreSysCalls by lazy {
      Native.load("c", XSISemaphoreSysCalls::class.java)
        ?: error("Failed to load libc XSI semaphore wrapper interface")
    }
  }

  fun ftok(path: String, projId: Int): Int
  fun semget(key: Int, nsems: Int, semflg: Int): Int
  fun semctl(semid: Int, semnum: Int, cmd: Int, arg: Pointer?): Int
  fun semctl(
    semid: Int, semnum: Int, cmd: Int,
    reserved1: NativeLong, reserved2: NativeLong, reserved3: NativeLong,
    reserved4: NativeLong, reserved5: NativeLong,
    arg: Pointer?
  ): Int

  /**
   * sops must come from Structure.toArray so that its elements are contiguous, and nsops is its
   * length.
   */
  fun semop(semid: Int, sops: Array<Structure>, nsops: Int): Int
}
