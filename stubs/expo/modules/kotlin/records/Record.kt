// Stand-in for Expo's Record: an object passed to or from JS, field by field (@Field).
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
