package com.jetbrains.toolbox.gateway

/**
 * A plugin's service locator entry under this type; no caller asks it for anything yet.
 */
interface ToolPathRegisterService
