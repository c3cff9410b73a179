package com.solraren.gradle.error.analysis.network

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import com.android.build.api.instrumentation.FramesComputationMode
import com.android.build.api.instrumentation.InstrumentationParameters
import com.android.build.api.instrumentation.InstrumentationScope
import com.android.build.api.variant.ApplicationVariant
import com.solraren.gradle.error.analysis.network.instrumentation.InstrumentationConfig
import com.solraren.gradle.error.analysis.network.instrumentation.InstrumentationVisitor
import com.solraren.gradle.error.analysis.network.instrumentation.network.NetworkObjectInstrumentationConfig
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.OkHttpBuilderClientConstructorIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.OkHttpBuilderIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionGetContentClassArrayIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionGetContentIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionOpenConnectionIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionOpenConnectionProxyIC
import com.solraren.gradle.error.analysis.network.instrumentation.network.config.UrlConnectionOpenStreamIC
import org.objectweb.asm.ClassVisitor

abstract class ErrorAnalysisNetworkClassVisitorFactory : AsmClassVisitorFactory<InstrumentationParameters.None> {

    override fun createClassVisitor(classContext: ClassContext, nextClassVisitor: ClassVisitor): ClassVisitor {
        // A fresh config is built for each class, but every one shares the single companion list
        // of network object configs.
        val instrConfig = InstrumentationConfig(classContext = classContext, networkObjectConfigs = networkObjectConfigs)
        return InstrumentationVisitor(nextClassVisitor, instrConfig)
    }

    // AGP consider this method as an entrypoint to filter out the classes that should be instrumented
    // this avoid to scan all the classes of the project bytecode
    // as it is doing the call for every classes contained in the Android SDK as well
    // The known concerned source set are:
    // External libraries and dependencies
    // Code in the com.solraren.android.core package
    // Code in the com.solraren.android.error.analysis package
    // generated code in META-INF directories
    // code affected by Google Firebase plugin (com.google.firebase.perf)
    override fun isInstrumentable(classData: ClassData): Boolean {
        // Prefixes below are written in slash form, so dotted names are normalized first. The
        // "android/" prefix, not "android", keeps androidx classes instrumentable.
        val className = classData.className.replace('.', '/')
        if (
            className == "android" ||
            className.startsWith("android/") ||
            className.startsWith("com/solraren/android/core") ||
            className.startsWith("com/solraren/android/error/analysis") ||
            className.startsWith("com/google/firebase/perf") ||
            className.startsWith("okio/") ||
            className.lowercase().startsWith("meta-inf/")
        ) {
            return false
        } else {
            // let's make sure the class is not implementing core library Http features interface
            val interfaces = classData.interfaces
            // Interface names are compared in dotted form, since only className was converted to
            // slashes above.
            if (interfaces.contains("com.solraren.android.core.features.http.HttpRequestHandler")) {
                return false
            }
        }

        return true
    }

    companion object {

        private val networkObjectConfigs = listOf<NetworkObjectInstrumentationConfig>(
            UrlConnectionGetContentClassArrayIC(),
            UrlConnectionGetContentIC(),
            UrlConnectionOpenConnectionIC(),
            UrlConnectionOpenConnectionProxyIC(),
            UrlConnectionOpenStreamIC(),
            OkHttpBuilderIC(),
            OkHttpBuilderClientConstructorIC(),
        )

        fun registerForVariant(appVariant: ApplicationVariant, instrumentationFlagState: InstrumentationFlagState) {
            val variantName = appVariant.name
            val buildTypeName = appVariant.buildType
            // Each flavor pair is (dimension, flavor name); only the names are passed on.
            val flavors = appVariant.productFlavors.map { pf -> pf.second }
            val shouldPluginBeApplied = instrumentationFlagState.isEnabledFor(variantName, buildTypeName, flavors)

            if (shouldPluginBeApplied) {
                // ALL scope also covers dependency classes, which is why isInstrumentable has to
                // exclude library packages. The empty block is there because the parameters type
                // is None.
                appVariant.instrumentation.transformClassesWith(
                    ErrorAnalysisNetworkClassVisitorFactory::class.java,
                    InstrumentationScope.ALL,
                ) {}

                // The visitors rewrite method bodies, so stack map frames are recomputed, but only
                // for classes that were actually transformed.
                appVariant.instrumentation.setAsmFramesComputationMode(FramesComputationMode.COMPUTE_FRAMES_FOR_INSTRUMENTED_CLASSES)
            }
        }
    }
}
