package firebaseapp

/**
 * The Firebase app whose services the data layer uses: the default one of the process.
 */
object AppProvider
