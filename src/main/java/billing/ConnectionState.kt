package billing

/** The state of the connection to the Play Billing service. */
enum class ConnectionState {
    NOT_CONNECTED,
    CONNECTED,
    FAILED_TO_CONNECT
}
