package com.jetbrains.toolbox.datamodel

/** What a service generator is given to connect one more instance of its service. */
interface ServiceConfig
