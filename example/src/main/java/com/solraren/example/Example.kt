/*
 * Command-line entry point that splits its arguments into an app folder, task names, -P properties
 * and an optional instrumentation request. It runs the plugins' planned tasks through GradleRun,
 * printing each file written, then optionally instruments a class folder. Exit code 0 means
 * success, 1 means any exception and 2 means no arguments.
 */
package com.solraren.example

import java.io.File
import kotlin.system.exitProcess

private const val USAGE =
    "usage: example/run <app folder> [task ...] [-Pname=value ...] [--instrument <variant> <classes in> <classes out>]"

/**
 * Does what `gradle` would do for the two plugins: see [GradleRun].
 */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println(USAGE)
        exitProcess(2)
    }
    val rest = args.drop(1)
    // Everything after --instrument is taken as its arguments, so tasks and properties must come
    // before it.
    val instrumentAt = rest.indexOf("--instrument")
    val instrument = if (instrumentAt >= 0) rest.subList(instrumentAt + 1, rest.size) else null
    val words = if (instrumentAt >= 0) rest.subList(0, instrumentAt) else rest
    val properties = words.filter { it.startsWith("-P") }
        .associate { it.removePrefix("-P").substringBefore('=') to it.substringAfter('=', "") }
    val code =
        try {
            val run = GradleRun(File(args[0]), words.filterNot { it.startsWith("-P") }, properties)
            println("AGP's own tasks need an Android SDK: they are skipped, only the plugins' tasks run.")
            run.pluginTasks().forEach { task ->
                println("> Task ${task.path}")
                run.execute(task).forEach { println("    wrote $it") }
            }
            if (instrument != null) {
                // Takes exactly a variant, an input folder and an output folder. Any other count
                // throws, and the catch below turns that into exit code 1.
                require(instrument.size == 3) { USAGE }
                val (variant, input, output) = instrument
                if (run.instrument(variant, File(input), File(output))) {
                    println("Instrumented $input into $output for $variant")
                } else {
                    println("Instrumentation is off for $variant: nothing is transformed.")
                }
            }
            0
        } catch (e: Exception) {
            // Joins the message of the exception and of each cause in turn, so a wrapped failure
            // still prints its innermost reason. A null message adds an empty segment.
            println("FAILED: " + generateSequence<Throwable>(e) { it.cause }.joinToString(": ") { it.message.orEmpty() })
            1
        }
    // A JVM that used ProjectBuilder does not end by itself.
    exitProcess(code)
}
