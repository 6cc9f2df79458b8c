// Stand-in for io.realm.RealmConfiguration (see Realm.kt for why): names the in-memory store that
// Realm instances of this configuration share. Built like the real one, through its Builder; the
// file lies in the directory Realm.init named (the app's files), so each app install has its own data.
package io.realm

class RealmConfiguration private constructor(val realmFileName: String, internal val path: String) {

    override fun equals(other: Any?) = other is RealmConfiguration && other.path == path
    override fun hashCode() = path.hashCode()

    class Builder {
        private var fileName = "default.realm"

        fun name(filename: String): Builder = apply { fileName = filename }

        fun build(): RealmConfiguration = RealmConfiguration(fileName, "${Realm.directory}/$fileName")
    }
}
