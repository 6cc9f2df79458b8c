// Stand-in for the com.google.firebase.firestore.firestore accessor (see FirebaseFirestore.kt for why).
package com.google.firebase.firestore

import com.google.firebase.Firebase

val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
