/*
 * JNA callback type whose single no-argument callback method native code can invoke.
 */
package com.jetbrains.toolbox.interop;

import com.sun.jna.Callback;

public interface QueueOnMainThreadCallback extends Callback {
    public abstract void callback();
}
