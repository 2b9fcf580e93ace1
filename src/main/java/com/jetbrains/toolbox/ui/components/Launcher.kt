/*
 * Two-value enum distinguishing an App target from a Browser target.
 */
package com.jetbrains.toolbox.ui.components

enum class Launcher { App, Browser }
