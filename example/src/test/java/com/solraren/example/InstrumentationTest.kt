/*
 * Tests the network instrumentation end to end. Class bytes go into a temp folder and pass through
 * the visitor factories the plugin registered with AGP for freeRelease. The output is checked with
 * ASM's verifier, and the app class is then loaded in a child class loader and run. The shared
 * NetworkInstrumentation request list is cleared before that run and checked after it. OkHttp's
 * own builder class must come out with no runtime call. isInstrumentable is probed with stub
 * ClassData values.
 */
package com.solraren.example

import com.android.build.api.instrumentation.ClassData
import com.solraren.android.error.analysis.network.NetworkInstrumentation
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.objectweb.asm.ClassReader
import org.objectweb.asm.util.CheckClassAdapter

class InstrumentationTest {
    /**
     * Each test gets its own evaluated project, since JUnit creates a new instance for every test
     * method.
     */
    private val run = gradleRun()

    /**
     * Instruments the named classes through the factories that the plugin gave AGP for freeRelease.
     */
    private fun instrument(classes: Map<String, ByteArray>): File {
        val input = Files.createTempDirectory("classes").toFile()
        val output = Files.createTempDirectory("instrumented").toFile()
        // Class names use slashes, so package segments become nested folders, created before each
        // write.
        classes.forEach { (name, bytes) -> File(input, "$name.class").apply { parentFile.mkdirs() }.writeBytes(bytes) }
        // Fails the test if the plugin gave AGP no factory for freeRelease.
        assertTrue(run.instrument("freeRelease", input, output))
        return output
    }

    /**
     * Reads the compiled class from the class path. The !! fails at once if it is not found.
     */
    private fun bytesOf(type: Class<*>): ByteArray =
        type.getResourceAsStream("/" + type.name.replace('.', '/') + ".class")!!.use { it.readBytes() }

    private fun verify(bytes: ByteArray) {
        val errors = StringWriter()
        // Checks the bytecode against classes from this loader. Problems are printed to the
        // writer, so an empty string means the rewritten class verifies.
        CheckClassAdapter.verify(ClassReader(bytes), javaClass.classLoader, false, PrintWriter(errors))
        assertEquals("", errors.toString())
    }

    @Test
    fun `URL calls and OkHttp builders in an app class go through the runtime and still work`() {
        val name = NetworkCheck::class.java.name.replace('.', '/')
        val output = instrument(mapOf(name to bytesOf(NetworkCheck::class.java)))
        val instrumented = File(output, "$name.class").readBytes()
        verify(instrumented)

        // Defines NetworkCheck from the instrumented bytes and delegates every other class to the
        // parent. NetworkInstrumentation therefore comes from the parent, and the request list
        // read below is the one the instrumented code writes to.
        val loader = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(className: String, resolve: Boolean): Class<*> =
                if (className == NetworkCheck::class.java.name) {
                    // findLoadedClass prevents a second defineClass for the same name, which would
                    // throw LinkageError.
                    findLoadedClass(className) ?: defineClass(className, instrumented, 0, instrumented.size)
                } else {
                    super.loadClass(className, resolve)
                }
        }
        NetworkInstrumentation.requests.clear()
        @Suppress("UNCHECKED_CAST")
        val results = loader.loadClass(NetworkCheck::class.java.name).getMethod("results").invoke(null) as List<String>
        // The instrumented and plain runs must return equal results, so routing through the
        // runtime changes no outcome.
        assertEquals(NetworkCheck.results(), results)
        assertEquals(6, NetworkInstrumentation.requests.size)
        NetworkInstrumentation.requests.forEach { assertTrue(it, Regex("GET http://127.0.0.1:\\d+/check 200").matches(it)) }
    }

    @Test
    fun `a constructor chaining on this inside the builder is left as it is`() {
        val name = OkHttpClient.Builder::class.java.name.replace('.', '/')
        val instrumented = File(instrument(mapOf(name to bytesOf(OkHttpClient.Builder::class.java))), "$name.class").readBytes()
        verify(instrumented)
        // ISO-8859-1 maps each byte to one character. The runtime's package name would appear in
        // the constant pool if any call to it had been added. The builder's constructors chain on
        // this, which the visitor leaves unmatched.
        assertFalse(String(instrumented, Charsets.ISO_8859_1).contains("com/solraren/android/error/analysis/network"))
    }

    @Test
    fun `isInstrumentable keeps out platform, Solraren, Firebase perf, okio, META-INF and request handlers`() {
        // single() requires the plugin to have registered exactly one factory for the variant.
        val factory = run.visitorFactories("freeRelease").single()
        // Minimal stub where only the class name and interfaces vary between cases.
        fun classData(className: String, interfaces: List<String> = emptyList()) = object : ClassData {
            override val className = className
            override val classAnnotations = emptyList<String>()
            override val interfaces = interfaces
            override val superClasses = emptyList<String>()
        }
        listOf("android.app.Activity", "com.solraren.android.core.Core", "com.solraren.android.error.analysis.network.NetworkInstrumentation",
            "com.google.firebase.perf.FirebasePerformance", "okio.Buffer", "META-INF.versions.9.module-info")
            .forEach { assertFalse(it, factory.isInstrumentable(classData(it))) }
        // A class is also excluded through an interface it implements, whatever its package.
        assertFalse(factory.isInstrumentable(classData("com.example.Handler", listOf("com.solraren.android.core.features.http.HttpRequestHandler"))))
        // AndroidX, app and OkHttp classes must stay instrumentable.
        listOf("androidx.core.app.ActivityCompat", "com.example.sample.MainActivity", "okhttp3.OkHttpClient")
            .forEach { assertTrue(it, factory.isInstrumentable(classData(it))) }
    }
}
