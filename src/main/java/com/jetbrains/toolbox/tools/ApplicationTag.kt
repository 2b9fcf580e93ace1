/*
 * Marker type for tags given to tagApplications and ApplicationInfoService.
 */
package com.jetbrains.toolbox.tools

interface ApplicationTag
