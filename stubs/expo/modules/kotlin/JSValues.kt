// Part of the Expo host stand-in: turns JS values (null, Boolean, Number, String, List, Map) into
// the types a module's function declares, and a module's results back into JS values.
package expo.modules.kotlin

import android.os.Bundle
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

object JSValues {
  fun fromJS(value: Any?, type: Type): Any? {
    if (type is WildcardType) return fromJS(value, type.upperBounds[0])
    if (type is ParameterizedType) {
      val raw = type.rawType as Class<*>
      val args = type.actualTypeArguments
      return when {
        value == null -> null
        Map::class.java.isAssignableFrom(raw) ->
          (value as Map<*, *>).entries.associate { it.key.toString() to fromJS(it.value, args[1]) }
        Iterable::class.java.isAssignableFrom(raw) -> (value as Iterable<*>).map { fromJS(it, args[0]) }
        else -> fromJS(value, raw)
      }
    }
    val cls = type as? Class<*> ?: return value
    // Java types carry no Kotlin nullability, so null passes for any non-primitive type here and
    // only primitives throw. Expo's converters reject null for a non-nullable parameter.
    if (value == null) {
      if (cls.isPrimitive) throw CodedException("ERR_ARGUMENT_CAST", "missing value for $cls", null)
      return null
    }
    return when {
      Record::class.java.isAssignableFrom(cls) -> recordFromJS(value as Map<*, *>, cls)
      cls == Int::class.javaPrimitiveType || cls == Int::class.javaObjectType -> (value as Number).toInt()
      cls == Long::class.javaPrimitiveType || cls == Long::class.javaObjectType -> (value as Number).toLong()
      cls == Double::class.javaPrimitiveType || cls == Double::class.javaObjectType -> (value as Number).toDouble()
      cls == Float::class.javaPrimitiveType || cls == Float::class.javaObjectType -> (value as Number).toFloat()
      // An unknown name ends in a plain NoSuchElementException from first, not a CodedException,
      // where Expo reports a coded enum error.
      cls.isEnum -> cls.enumConstants!!.first { (it as Enum<*>).name == value.toString() }
      cls.isPrimitive || cls.isInstance(value) -> value
      else -> throw CodedException("ERR_ARGUMENT_CAST", "cannot pass $value as ${cls.name}", null)
    }
  }

  private fun recordFromJS(map: Map<*, *>, cls: Class<*>): Any {
    val record = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (field in fields(cls)) {
      val key = field.getAnnotation(Field::class.java)!!.key.ifEmpty { field.name }
      if (map.containsKey(key)) field.set(record, fromJS(map[key], field.genericType))
    }
    return record
  }

  private fun fields(cls: Class<*>): List<java.lang.reflect.Field> =
    generateSequence(cls) { it.superclass }
      .flatMap { it.declaredFields.asSequence() }
      .filter { it.isAnnotationPresent(Field::class.java) && !Modifier.isStatic(it.modifiers) }
      .onEach { it.isAccessible = true }
      .toList()

  fun toJS(value: Any?): Any? =
    when (value) {
      null, is Unit -> null
      is Record ->
        fields(value.javaClass).associate {
          it.getAnnotation(Field::class.java)!!.key.ifEmpty { it.name } to toJS(it.get(value))
        }
      is Bundle -> value.keySet().associateWith { @Suppress("DEPRECATION") toJS(value.get(it)) }
      is Map<*, *> -> value.entries.associate { it.key.toString() to toJS(it.value) }
      is Iterable<*> -> value.map { toJS(it) }
      is Array<*> -> value.map { toJS(it) }
      is Enum<*> -> value.name
      else -> value
    }
}
