// Stand-in for io.realm.OrderedRealmCollectionChangeListener and io.realm.OrderedCollectionChangeSet
// (see Realm.kt for why): the listener told after a commit changed the store. The app ignores the
// change set, so it carries no detail here.
package io.realm

fun interface OrderedRealmCollectionChangeListener<T> {
    fun onChange(t: T, changeSet: OrderedCollectionChangeSet)
}

class OrderedCollectionChangeSet internal constructor()
