package com.solraren.example

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import com.android.build.api.variant.ApplicationVariant
import com.android.build.gradle.internal.dsl.InstrumentationImpl
import com.android.build.gradle.internal.instrumentation.AsmInstrumentationManager
import com.android.build.gradle.internal.instrumentation.ClassesDataCache
import com.android.build.gradle.internal.instrumentation.ClassesHierarchyResolver
import com.android.build.gradle.internal.instrumentation.InstrumentationIssueHandler
import com.solraren.gradle.error.analysis.crash.ErrorAnalysisCrashPlugin
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipFile
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.objectweb.asm.Opcodes

/**
 * Does Gradle's part for one Android application project: evaluates its build.gradle with
 * ProjectBuilder, with AGP and both plugins on the class path, then runs the plugins' own tasks
 * in Gradle's order. AGP's own tasks need an Android SDK and are skipped.
 */
class GradleRun(appDir: File, private val taskNames: List<String>, properties: Map<String, String> = emptyMap()) {
    companion object {
        private const val GRADLE_VERSION = "8.10"

        private val classPathLinked by lazy { linkGradleModules() }

        /**
         * Gradle finds its modules by file name on `java.class.path`: one link per module and per
         * runtime jar it names, pointing at the Maven jar of that name or at gradle-api.
         */
        private fun linkGradleModules() {
            val gradleApi = File(ProjectBuilder::class.java.protectionDomain.codeSource.location.toURI())
            val classPath = System.getProperty("java.class.path").split(File.pathSeparator)
            val byName = classPath.map(::File).associateBy { it.name }
            val linkDir = File(File(GradleRun::class.java.protectionDomain.codeSource.location.toURI()).parentFile, "gradle-modules")
            linkDir.mkdirs()
            val targets = mutableMapOf<String, File>()
            ZipFile(gradleApi).use { zip ->
                zip.entries().asSequence().filter { '/' !in it.name && it.name.endsWith("-classpath.properties") }.forEach { entry ->
                    targets["${entry.name.removeSuffix("-classpath.properties")}-$GRADLE_VERSION.jar"] = gradleApi
                    val properties = Properties().apply { zip.getInputStream(entry).use { load(it) } }
                    properties.getProperty("runtime").orEmpty().split(',').filter { it.isNotBlank() }.forEach {
                        targets[it] = byName[it] ?: gradleApi
                    }
                }
            }
            val links = targets.map { (name, target) ->
                File(linkDir, name).also {
                    Files.deleteIfExists(it.toPath())
                    Files.createSymbolicLink(it.toPath(), target.toPath())
                }
            }
            System.setProperty("java.class.path", (classPath + links.map { it.path }).joinToString(File.pathSeparator))
        }
    }

    val project: Project
    val variants = mutableMapOf<String, ApplicationVariant>()
    private val factories = mutableMapOf<String, List<AsmClassVisitorFactory<*>>>()

    init {
        classPathLinked
        project = ProjectBuilder.builder().withProjectDir(appDir).withName(appDir.name).build()
        project.gradle.startParameter.setTaskNames(taskNames)
        val gradleProperties = Properties()
        File(appDir, "gradle.properties").takeIf { it.isFile }?.reader()?.use { gradleProperties.load(it) }
        (gradleProperties.stringPropertyNames().associateWith { gradleProperties.getProperty(it) } + properties)
            .forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
        project.pluginManager.withPlugin("com.android.application") {
            project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)
                .onVariants { variants[it.name] = it }
        }
        (project as ProjectInternal).evaluate()
    }

    /**
     * The requested tasks with their dependencies and finalizers, in Gradle's order.
     */
    fun plannedTasks(): List<Task> {
        val ordered = LinkedHashSet<Task>()
        val visiting = HashSet<Task>()
        fun visit(task: Task) {
            if (!visiting.add(task)) return
            dependencies(task).forEach(::visit)
            ordered.add(task)
            task.finalizedBy.getDependencies(task).forEach(::visit)
        }
        taskNames.forEach { name -> project.tasks.findByName(name)?.let(::visit) ?: println("No task '$name' in ${project.name}") }
        return ordered.toList()
    }

    private fun dependencies(task: Task): Set<Task> =
        try {
            task.taskDependencies.getDependencies(task)
        } catch (e: Exception) {
            emptySet()
        }

    /**
     * The planned tasks of the plugins; AGP's own are left out.
     */
    fun pluginTasks(): List<Task> = plannedTasks().filter { it.group == ErrorAnalysisCrashPlugin.TASK_GROUP_NAME }

    /**
     * Runs the task's actions once, and returns the files it wrote.
     */
    fun execute(task: Task): List<File> {
        val buildDir = project.layout.buildDirectory.get().asFile
        val before = snapshot(buildDir)
        task.actions.forEach { it.execute(task) }
        return snapshot(buildDir).filter { (file, modified) -> before[file] != modified }.keys.sorted()
    }

    private fun snapshot(dir: File): Map<File, Pair<Long, Long>> =
        dir.walkTopDown().filter { it.isFile }.associateWith { it.lastModified() to it.length() }

    /**
     * The class visitor factories that the plugins gave AGP for the variant, created as AGP does.
     */
    fun visitorFactories(variantName: String): List<AsmClassVisitorFactory<*>> =
        factories.getOrPut(variantName) {
            val variant = variants[variantName] ?: throw IllegalArgumentException("No variant '$variantName'")
            val instrumentation = variant.instrumentation as InstrumentationImpl
            instrumentation.configureAndLockAsmClassesVisitors(project.objects, Opcodes.ASM9)
            instrumentation.registeredProjectClassesVisitors
        }

    /**
     * AGP's part of the network instrumentation for a variant: applies the class visitor
     * factories that the plugins gave AGP to the classes in [inputDir], writing to [outputDir].
     * Returns false, transforming nothing, when no factory was given for the variant.
     */
    fun instrument(variantName: String, inputDir: File, outputDir: File): Boolean {
        val factories = visitorFactories(variantName)
        if (factories.isEmpty()) return false
        val instrumentation = variants.getValue(variantName).instrumentation as InstrumentationImpl
        val classPath = System.getProperty("java.class.path").split(File.pathSeparator).map(::File).filter { it.isFile }
        ClassesDataCache().use { cache ->
            val resolver = ClassesHierarchyResolver.Builder(cache).addProjectSources(inputDir).addDependenciesSources(classPath).build()
            AsmInstrumentationManager(
                factories, Opcodes.ASM9, resolver, InstrumentationIssueHandler(),
                instrumentation.finalAsmFramesComputationMode, emptySet(), emptyList(),
            ).use { it.instrumentClassesFromDirectoryToDirectory(inputDir, outputDir) }
        }
        return true
    }
}
