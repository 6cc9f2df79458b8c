/*
 * Lets kotlinx.serialization store a java.time.LocalTime as ISO text. serialize uses toString and
 * deserialize parses it back.
 */
package serializers

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.time.LocalTime

/**
 * Writes a LocalTime as its ISO-8601 text (08:15), which parse reads back.
 */
object LocalTimeSerializer : KSerializer<LocalTime> {
    override val descriptor = PrimitiveSerialDescriptor("java.time.LocalTime", PrimitiveKind.STRING)

    /**
     * Zero seconds are left out (08:15); non-zero ones are kept (08:15:30).
     */
    override fun serialize(encoder: Encoder, value: LocalTime) = encoder.encodeString(value.toString())

    /**
     * Text that LocalTime.parse cannot read throws DateTimeParseException.
     */
    override fun deserialize(decoder: Decoder): LocalTime = LocalTime.parse(decoder.decodeString())
}
