package com.jetbrains.toolbox.datamodel

/** The config a Datalore service generator is given to connect an instance; it carries nothing. */
object DataloreServiceConfig : ServiceConfig
