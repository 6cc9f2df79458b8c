/*
 * Lets kotlinx.serialization store a java.time.LocalDate as a string. serialize writes the ISO
 * form from toString and deserialize parses it back, so a round trip gives the same date.
 */
package serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.time.LocalDate

/**
 * Writes a LocalDate as its ISO-8601 text (2024-09-01), which parse reads back.
 */
object LocalDateSerializer : KSerializer<LocalDate> {
    /**
     * Declared as a primitive STRING, so formats such as JSON write quoted text rather than an
     * object.
     */
    override val descriptor = PrimitiveSerialDescriptor("java.time.LocalDate", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: LocalDate) = encoder.encodeString(value.toString())

    /**
     * Text that is not an ISO-8601 date makes LocalDate.parse throw DateTimeParseException.
     */
    override fun deserialize(decoder: Decoder): LocalDate = LocalDate.parse(decoder.decodeString())
}
