package app.firestore

import firebaseapp.AppProvider
import firestoredb.FirestoreProvider

/**
 * Hands out IDs for new documents in "your_collection".
 */
object CollectionDocumentId {

    /**
     * Get a new document ID from the collection
     * @return A new document ID string
     */
    fun getDocumentId(): String {
        // Get Firestore instance
        val firestore = FirestoreProvider.getFirestore(AppProvider)

        // Reference to the collection
        val collection = firestore.collection("your_collection")

        // Creates a new reference with auto-generated ID
        val documentRef = collection.document()

        // Get the document ID
        return documentRef.id
    }
}
