/*
 * Marker interface for plugin views that declares no members.
 */
package com.jetbrains.toolbox

interface PluginViewManager
