package drive

/** A Google Drive MIME type. */
class DriveMimeType private constructor(val value: String) {
    companion object {
        /** Drive's type of a folder. */
        fun folder() = DriveMimeType("application/vnd.google-apps.folder")
    }
}
