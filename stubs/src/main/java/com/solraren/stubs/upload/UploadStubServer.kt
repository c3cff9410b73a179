/*
 * Stand-in for Solraren's mapping upload service, which can't be had here. It listens on a
 * loopback port, accepts one API key, and stores each mapping file it receives under its mapping
 * id in a folder: 2xx when stored, 401 for a wrong key, 400 without an id or a file.
 */
package com.solraren.stubs.upload

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class UploadStubServer(port: Int, private val apiKey: String, private val storeDir: File) : AutoCloseable {
    companion object {
        /**
         * Arguments: port (0 for a free one), the accepted API key, the folder to store in.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = UploadStubServer(args[0].toInt(), args[1], File(args[2]))
            println("Upload stub server listening on ${server.url}, storing in ${File(args[2]).absolutePath}")
        }
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/mappings"

    init {
        storeDir.mkdirs()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val mappingId = query["mappingId"].orEmpty()
        val body = exchange.requestBody.readBytes()
        when {
            exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey" -> answer(exchange, 401, "wrong credentials")
            mappingId.isBlank() || '/' in mappingId || body.isEmpty() -> answer(exchange, 400, "mapping id and mapping file required")
            else -> {
                File(storeDir, mappingId).writeBytes(body)
                answer(exchange, 201, "stored $mappingId for ${query["variant"]}")
            }
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, message: String) {
        val bytes = message.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
