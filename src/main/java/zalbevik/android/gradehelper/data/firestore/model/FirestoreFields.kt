package zalbevik.android.gradehelper.data.firestore.model

import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Turns a model into the fields of its document and back. The id is the document id, never a
 * field; linked models (planner, subject, timetable, ...) are left out and stored by their ids
 * under the names the repositories query ("plannerId", "subjectId", ...), so a parsed model has
 * them null until the repository joins them again.
 */
internal object FirestoreFields {
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    fun <T> encode(
        serializer: KSerializer<T>,
        value: T,
        links: List<String>,
        ids: Map<String, Any?>
    ): Map<String, Any?> {
        val fields = json.encodeToJsonElement(serializer, value) as JsonObject
        return fields.filterKeys { it != "id" && it !in links }
            .mapValues { toValue(it.value) } + ids.filterValues { it != null }
    }

    fun <T> decode(serializer: KSerializer<T>, doc: DocumentSnapshot): T? {
        val data = doc.data ?: return null
        return try {
            json.decodeFromJsonElement(serializer, toJson(data + ("id" to doc.id)))
        } catch (e: Exception) {
            null
        }
    }

    private fun toValue(element: JsonElement): Any? = when (element) {
        JsonNull -> null
        is JsonPrimitive -> if (element.isString) element.content
            else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
        is JsonObject -> element.mapValues { toValue(it.value) }
        is JsonArray -> element.map { toValue(it) }
    }

    private fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is List<*> -> JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }
}
