/*
 * Starts a throwaway HTTP server on the loopback address and requests its one page by six routes:
 * the five URL calls and an OkHttp call. It returns one labelled line per route. results() owns
 * the server for the whole run: it starts it before the first request and stops it in a finally
 * block, so a request that throws still frees the port. main only prints the list that results()
 * gives.
 */
package com.solraren.example

import com.sun.net.httpserver.HttpServer
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A class written for the instrumentation check: against a loopback server of its own, it calls
 * each of the five URL methods and builds an OkHttp client, and prints what each returned.
 */
object NetworkCheck {
    @JvmStatic
    fun main(args: Array<String>) = results().forEach(::println)

    @JvmStatic
    fun results(): List<String> {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = "ok".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain")
            // The length is the exact byte count, here 2 for "ok", so the client reads a
            // fixed-length body.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = URL("http://127.0.0.1:${server.address.port}/check")
            val client = OkHttpClient.Builder().build()
            // The entries are evaluated in order, so the requests run one after another, and the
            // first one that throws aborts the rest.
            return listOf(
                "openConnection: " + (url.openConnection() as HttpURLConnection).responseCode,
                "openConnection(Proxy): " + (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection).responseCode,
                "openStream: " + url.openStream().use { String(it.readBytes()) },
                "getContent: " + (url.content as InputStream).use { String(it.readBytes()) },
                "getContent(Class[]): " + (url.getContent(arrayOf(InputStream::class.java)) as InputStream).use { String(it.readBytes()) },
                "OkHttp: " + client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() },
            )
        } finally {
            server.stop(0)
        }
    }
}
