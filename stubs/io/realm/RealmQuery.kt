// Stand-in for io.realm.RealmQuery (see Realm.kt for why): conditions on fields or dotted link paths
// ("planner._id"), all of which must hold, run over the objects of one class as the Realm
// instance sees them.
package io.realm

class RealmQuery<E : RealmObject> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>
) {
    private val conditions = mutableListOf<(RealmObject) -> Boolean>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = apply {
        conditions += { RealmFields.matches(RealmFields.valueAt(it, fieldName), value) }
    }

    fun `in`(fieldName: String, values: Array<out String?>): RealmQuery<E> = anyOf(fieldName, values)

    fun `in`(fieldName: String, values: Array<out Long?>): RealmQuery<E> = anyOf(fieldName, values)

    private fun anyOf(fieldName: String, values: Array<out Any?>): RealmQuery<E> = apply {
        conditions += { obj ->
            val value = RealmFields.valueAt(obj, fieldName)
            values.any { RealmFields.matches(value, it) }
        }
    }

    fun findAll(): RealmResults<E> = RealmResults(realm, ::run, loaded = true)

    /** Returns results that load on the calling thread's looper, then tell their listeners. */
    fun findAllAsync(): RealmResults<E> = RealmResults(realm, ::run, loaded = false).also { it.loadLater() }

    fun findFirst(): E? = run().firstOrNull()

    fun count(): Long = run().size.toLong()

    private fun run(): List<E> =
        realm.tables().rows(clazz).filter { obj -> conditions.all { it(obj) } }.map { clazz.cast(it) }
}
