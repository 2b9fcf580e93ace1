/*
 * Empty marker object whose class is passed to every I18nFactory.getI18n call.
 */
package com.jetbrains.toolbox.i18n

object I18N
