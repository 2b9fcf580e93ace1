/*
 * Sealed set of UI events; only ShowWindow is defined here.
 */
package com.jetbrains.toolbox

public sealed class UIEvent {
    public object ShowWindow : UIEvent()
}
