// Stand-in for io.realm.RealmConfiguration (see Realm.kt for why): names the in-memory store that
// Realm instances of this configuration share. Built like the real one, through its Builder.
package io.realm

class RealmConfiguration private constructor(val realmFileName: String) {

    override fun equals(other: Any?) = other is RealmConfiguration && other.realmFileName == realmFileName
    override fun hashCode() = realmFileName.hashCode()

    class Builder {
        private var fileName = "default.realm"

        fun name(filename: String): Builder = apply { fileName = filename }

        fun build(): RealmConfiguration = RealmConfiguration(fileName)
    }
}
