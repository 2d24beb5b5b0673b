/*
 * Sets up client error reporting first, then starts the MCP server, once per process.
 */
package com.bravovo.cloud

import android.app.Application

class BravovoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ClientErrorReporter.initialize(this)
        AndroidMcpServer.start(this)
    }
}
