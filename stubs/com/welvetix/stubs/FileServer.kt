/*
 * Stand-in for the app's file servers (files.example and updates.example), which cannot be had
 * here: a small static HTTP server on 127.0.0.1 that serves a folder laid out as <host>/<path> and
 * answers 404 for what is not there. The app's URLs stay as they are: the JVM's proxy settings
 * (http.proxyHost / http.proxyPort) send them here, and a proxied request carries the whole URL.
 */
package com.welvetix.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class FileServer(var root: File, private val port: Int = System.getProperty("http.proxyPort").toInt()) {
    private var server: HttpServer? = null

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server!!.createContext("/") { ex ->
            val file = File(root, ex.requestURI.host + ex.requestURI.path)
            if (file.isFile) {
                ex.sendResponseHeaders(200, file.length())
                ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                ex.sendResponseHeaders(404, -1)
            }
            ex.close()
        }
        server!!.start()
    }

    fun stop() = server?.stop(0)
}
