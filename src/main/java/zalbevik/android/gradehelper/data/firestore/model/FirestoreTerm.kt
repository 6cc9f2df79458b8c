/*
 * Maps a Term to and from Firestore, where the document id carries the term id and dates are
 * stored as ISO-8601 strings. The planner is written as its id only, so on reading the caller
 * supplies it.
 */
package zalbevik.android.gradehelper.data.firestore.model

import android.os.Parcelable
import com.google.firebase.firestore.DocumentSnapshot
import zalbevik.android.gradehelper.realm.Term
import java.time.LocalDate
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import serializers.LocalDateSerializer

@Serializable
@Parcelize
data class FirestoreTerm(
    val id: Long,
    val planner: FirestorePlanner?,
    private val name: String?,
    @Serializable(with = LocalDateSerializer::class) private val startOn: LocalDate?,
    @Serializable(with = LocalDateSerializer::class) private val endOn: LocalDate?
) : Parcelable {

    constructor(term: Term) : this(
        term.id,
        term.planner?.let { FirestorePlanner(it) },
        term.name,
        term.startOn,
        term.endOn
    )

    companion object {
        fun fromDocument(doc: DocumentSnapshot, planner: FirestorePlanner? = null): FirestoreTerm? {
            // A document whose id is not a whole number, such as "abc", yields no term at all.
            val id = doc.id.toLongOrNull() ?: return null
            val name = doc.getString("name")
            // A missing field makes getString return null and parse throw, so absent and malformed
            // dates both become null instead of failing the whole term.
            val startOn = try {
                LocalDate.parse(doc.getString("startOn"))
            } catch (e: Exception) {
                null
            }
            val endOn = try {
                LocalDate.parse(doc.getString("endOn"))
            } catch (e: Exception) {
                null
            }
            return FirestoreTerm(id, planner, name, startOn, endOn)
        }
    }

    /**
     * Null fields are left out of the map, and id is not written because it lives in the document
     * id.
     */
    fun toMap(): Map<String, Any> = buildMap {
        planner?.id?.let { put("plannerId", it) }
        name?.let { put("name", it) }
        startOn?.let { put("startOn", it.toString()) }
        endOn?.let { put("endOn", it.toString()) }
    }

    /**
     * Defaults to the planner held here; pass another to attach a different one.
     */
    fun toTerm(planner: FirestorePlanner? = this.planner): Term = Term(
        id,
        planner?.toPlanner(),
        name,
        startOn,
        endOn
    )
}
