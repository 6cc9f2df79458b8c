// Stand-in for io.realm.RealmList (see Realm.kt for why): a list field of a stored object. Objects in
// it are stored with the object that holds it.
package io.realm

class RealmList<E> : ArrayList<E>()
