/*
 * Stand-in for Solraren's Android network runtime, the maker's Android library, which is not
 * served. Instrumented code calls these static methods in place of the URL calls, and hands every
 * new OkHttpClient.Builder to okHttpBuilder. Each request really goes out; one line is recorded
 * and printed per request: method, URL, then the status or the exception.
 */
package com.solraren.android.error.analysis.network

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.util.Collections
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

object NetworkInstrumentation {
    /**
     * The recorded lines, oldest first.
     */
    @JvmStatic
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    internal fun record(line: String) {
        requests.add(line)
        println("[solraren] $line")
    }

    @JvmStatic
    fun openConnection(url: URL): URLConnection = recording(url.openConnection())

    @JvmStatic
    fun openConnection(url: URL, proxy: Proxy): URLConnection = recording(url.openConnection(proxy))

    @JvmStatic
    fun openStream(url: URL): InputStream = openConnection(url).getInputStream()

    @JvmStatic
    fun getContent(url: URL): Any? = openConnection(url).content

    @JvmStatic
    fun getContent(url: URL, classes: Array<Class<*>>): Any? = openConnection(url).getContent(classes)

    /**
     * Adds the recording interceptor once; a builder copied from a client already has it.
     */
    @JvmStatic
    fun okHttpBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        if (builder.interceptors().none { it is RecordingInterceptor }) builder.addInterceptor(RecordingInterceptor())
        return builder
    }

    private fun recording(connection: URLConnection): URLConnection =
        if (connection is HttpURLConnection) RecordingHttpURLConnection(connection) else connection

    private class RecordingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            try {
                return chain.proceed(request).also { record("${request.method} ${request.url} ${it.code}") }
            } catch (e: IOException) {
                record("${request.method} ${request.url} $e")
                throw e
            }
        }
    }

    /**
     * Passes every call on to the real connection, and records the request the first time its
     * answer is asked for.
     */
    private class RecordingHttpURLConnection(private val delegate: HttpURLConnection) : HttpURLConnection(delegate.url) {
        private var recorded = false

        private fun <T> answer(read: () -> T): T =
            try {
                read().also { note(delegate.responseCode.toString()) }
            } catch (e: IOException) {
                note(e.toString())
                throw e
            }

        private fun note(outcome: String) {
            if (!recorded) {
                recorded = true
                record("${delegate.requestMethod} ${delegate.url} $outcome")
            }
        }

        override fun getInputStream(): InputStream = answer { delegate.inputStream }
        override fun getResponseCode(): Int = answer { delegate.responseCode }
        override fun getResponseMessage(): String? = answer { delegate.responseMessage }
        override fun getErrorStream(): InputStream? = delegate.errorStream
        override fun getOutputStream(): OutputStream = delegate.outputStream
        override fun connect() = delegate.connect()
        override fun disconnect() = delegate.disconnect()
        override fun usingProxy(): Boolean = delegate.usingProxy()
        override fun getURL(): URL = delegate.url
        override fun setRequestMethod(method: String) { delegate.requestMethod = method }
        override fun getRequestMethod(): String = delegate.requestMethod
        override fun setRequestProperty(key: String, value: String?) = delegate.setRequestProperty(key, value)
        override fun addRequestProperty(key: String, value: String?) = delegate.addRequestProperty(key, value)
        override fun getRequestProperty(key: String): String? = delegate.getRequestProperty(key)
        override fun getHeaderField(name: String?): String? = answer { delegate.getHeaderField(name) }
        override fun getHeaderField(n: Int): String? = answer { delegate.getHeaderField(n) }
        override fun getHeaderFieldKey(n: Int): String? = answer { delegate.getHeaderFieldKey(n) }
        override fun getHeaderFields(): Map<String?, List<String>> = answer { delegate.headerFields }
        override fun setDoOutput(doOutput: Boolean) { delegate.doOutput = doOutput }
        override fun setDoInput(doInput: Boolean) { delegate.doInput = doInput }
        override fun setConnectTimeout(timeout: Int) { delegate.connectTimeout = timeout }
        override fun setReadTimeout(timeout: Int) { delegate.readTimeout = timeout }
        override fun setUseCaches(useCaches: Boolean) { delegate.useCaches = useCaches }
        override fun setInstanceFollowRedirects(followRedirects: Boolean) { delegate.instanceFollowRedirects = followRedirects }
    }
}
