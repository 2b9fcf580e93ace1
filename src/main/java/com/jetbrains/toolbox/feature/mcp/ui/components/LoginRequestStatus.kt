/*
 * Public enum with three login request states: EMPTY, IN_PROGRESS and ERROR.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

public enum class LoginRequestStatus { EMPTY, IN_PROGRESS, ERROR }
