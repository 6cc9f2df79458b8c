/*
 * Maps the integer codes returned by the API to typed errors, using fromCode to turn a response
 * code into an ApiError or null.
 */
package api.errors

/**
 * Each constant has its own code, so find returns at most one match.
 */
enum class ApiError(val code: Int) {
  ERROR_UNKNOWN(1),

  ERROR_MISSING_ARGUMENT(2),

  ERROR_UNAUTHENTICATED(3),

  ERROR_TIMETABLE_NOT_FOUND(4),

  ERROR_INVITE_NOT_FOUND(5),

  ERROR_INVITE_ALREADY_EXISTS(6),

  ERROR_INVITE_ALREADY_PROCESSED(7),

  ERROR_INVITE_EXPIRED(8),

  ERROR_NOT_TIMETABLE_MEMBER(9),

  ERROR_ALREADY_TIMETABLE_MEMBER(10),

  ERROR_ILLEGAL_ROLE(11);

  companion object {
    // Code 0 means no error; any code not listed maps to ERROR_UNKNOWN.
    fun fromCode(code: Int): ApiError? {
      if (code == 0) return null

      return entries.find { it.code == code } ?: ERROR_UNKNOWN
    }
  }
}
