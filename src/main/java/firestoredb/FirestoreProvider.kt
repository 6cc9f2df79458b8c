package firestoredb

import com.google.firebase.Firebase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.firestore
import firebaseapp.AppProvider

/**
 * Hands out the Firestore instance of an app.
 */
object FirestoreProvider {
    fun getFirestore(app: AppProvider): FirebaseFirestore = Firebase.firestore
}
