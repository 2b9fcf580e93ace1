package com.jetbrains.toolbox.macos

import com.sun.jna.Library
import com.sun.jna.Native

/** The macOS pthread calls that set the calling thread's quality-of-service class. */
@Suppress("FunctionName")
internal interface DarwinPThread : Library {
  /** Sets the calling thread's QoS class; returns 0 on success, an error number otherwise. */
  fun pthread_set_qos_class_self_np(qosClass: Int, relativePriority: Int): Int

  companion object {
    /** Loaded on first use, so only a macOS caller loads the system C library. */
    val instance: DarwinPThread by lazy { Native.load("c", DarwinPThread::class.java) }
  }
}
