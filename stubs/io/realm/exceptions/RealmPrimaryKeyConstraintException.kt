// Stand-in for io.realm.exceptions.RealmPrimaryKeyConstraintException (see io/realm/Realm.kt for why):
// thrown by Realm.insert when an object's primary key is already stored.
package io.realm.exceptions

class RealmPrimaryKeyConstraintException(message: String) : RuntimeException(message)
