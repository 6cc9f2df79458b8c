// Stand-in for io.realm.kotlin.where (Realm's Kotlin extensions; see io/realm/Realm.kt for why).
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

inline fun <reified T : RealmObject> Realm.where(): RealmQuery<T> = this.where(T::class.java)
