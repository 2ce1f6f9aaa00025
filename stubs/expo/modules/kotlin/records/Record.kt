// Stand-in for expo-modules-core's records (no build of it can be had here): a record is a class
// whose @Field properties the host converts to and from a JS object.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FIELD)
annotation class Field
