/*
 * Pairs data with a random UUID, so equal data still compares unequal.
 */
package app.livedata

import java.util.UUID

data class StateWrapper<T>(val data: T, val version: UUID = UUID.randomUUID())
