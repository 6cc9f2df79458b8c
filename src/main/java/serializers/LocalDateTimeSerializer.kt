/*
 * Lets kotlinx.serialization store a java.time.LocalDateTime as ISO text. serialize uses toString
 * and deserialize parses it back.
 */
package serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.time.LocalDateTime

/**
 * Writes a LocalDateTime as its ISO-8601 text (2024-09-01T08:15), which parse reads back.
 */
object LocalDateTimeSerializer : KSerializer<LocalDateTime> {
    override val descriptor = PrimitiveSerialDescriptor("java.time.LocalDateTime", PrimitiveKind.STRING)

    /**
     * toString leaves out seconds and nanos when they are zero (08:15, not 08:15:00), and parse
     * accepts both forms.
     */
    override fun serialize(encoder: Encoder, value: LocalDateTime) = encoder.encodeString(value.toString())

    /**
     * Malformed text makes LocalDateTime.parse throw DateTimeParseException.
     */
    override fun deserialize(decoder: Decoder): LocalDateTime = LocalDateTime.parse(decoder.decodeString())
}
