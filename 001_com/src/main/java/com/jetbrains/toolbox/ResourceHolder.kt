/*
 * Declares ResourceHolder, which has only a private constructor and no members.
 */
package com.jetbrains.toolbox

class ResourceHolder private constructor()
