// Part of the Realm stand-in (see Realm.kt): reads the fields of stored objects by reflection, as the
// real Realm reads its generated accessors. A class's primary key is the field marked
// @io.realm.annotations.PrimaryKey, else a field named "_id"; a query path such as "planner._id"
// follows the link field "planner" and reads "_id" on the linked object.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

internal object RealmFields {
    private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()
    private val keyByClass = ConcurrentHashMap<Class<*>, Any>()
    private val noKey = Any()

    /** The instance fields of [clazz] and its superclasses below RealmObject. */
    private fun fields(clazz: Class<*>): List<Field> = fieldsByClass.getOrPut(clazz) {
        generateSequence(clazz) { it.superclass }
            .takeWhile { it != RealmObject::class.java && it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
            .onEach { it.isAccessible = true }
            .toList()
    }

    fun primaryKey(obj: Any): Any? {
        val key = keyByClass.getOrPut(obj.javaClass) {
            val all = fields(obj.javaClass)
            all.firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
                ?: all.firstOrNull { it.name == "_id" }
                ?: noKey
        }
        return (key as? Field)?.get(obj)
    }

    /** The value at a dotted [path]; null when a link on the way is null. */
    fun valueAt(obj: Any, path: String): Any? =
        path.split('.').fold(obj as Any?) { current, name -> current?.let { read(it, name) } }

    private fun read(obj: Any, name: String): Any? {
        fields(obj.javaClass).firstOrNull { it.name == name }?.let { return it.get(obj) }
        val suffix = name.replaceFirstChar { it.uppercaseChar() }
        val getter = obj.javaClass.methods.firstOrNull {
            it.parameterCount == 0 && (it.name == "get$suffix" || it.name == "is$suffix" || it.name == name)
        } ?: throw IllegalArgumentException("Invalid query: field '$name' not found in ${obj.javaClass.simpleName}")
        return getter.invoke(obj)
    }

    /** Calls [store] for each object [obj] links to, and puts the managed object it returns in its place. */
    fun linkedObjects(obj: RealmObject, store: (RealmObject) -> RealmObject) {
        for (field in fields(obj.javaClass)) {
            when (val value = field.get(obj)) {
                is RealmObject -> field.set(obj, store(value))
                is RealmList<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    val list = value as RealmList<Any?>
                    for (i in list.indices) {
                        val item = list[i]
                        if (item is RealmObject) list[i] = store(item)
                    }
                }
            }
        }
    }

    /** Writes every field of [from] into [to] (both of one class), as an update of a stored row. */
    fun copyFields(from: RealmObject, to: RealmObject) {
        fields(from.javaClass).forEach { it.set(to, it.get(from)) }
    }

    /** Query equality: whole numbers compare by value whatever their boxed type. */
    fun matches(value: Any?, expected: Any?): Boolean = when {
        value is Number && expected is Number &&
            value !is Double && value !is Float && expected !is Double && expected !is Float ->
            value.toLong() == expected.toLong()
        else -> value == expected
    }
}
