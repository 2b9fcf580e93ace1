/*
 * Declares the class that loadAvailableToolsList uses as its receiver.
 */
package com.jetbrains.toolbox.tools

class LocalToolStateManager
