/*
 * Declares an empty interface with no members.
 */
package com.jetbrains.toolbox.webserver

interface Webserver
