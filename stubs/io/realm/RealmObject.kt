// Stand-in for io.realm.RealmObject (see Realm.kt for why): the base class of the app's stored
// entities. An object becomes managed when a transaction stores it, and is deleted through the
// transaction running on the calling thread.
package io.realm

abstract class RealmObject {
    @Transient
    internal var store: Store? = null

    fun deleteFromRealm() {
        val owner = store ?: throw IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()")
        val realm = owner.writerOfThisThread()
            ?: throw IllegalStateException("Cannot modify managed objects outside of a write transaction.")
        realm.remove(this)
    }
}
