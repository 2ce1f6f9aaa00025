// Stand-in for expo-modules-core's OptimizedRecord marker (no build of it can be had here).
package expo.modules.kotlin.types

@Target(AnnotationTarget.CLASS)
annotation class OptimizedRecord
