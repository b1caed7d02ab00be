// Stand-in for Cloud Firestore's client API (com.google.firebase.firestore): only what the app
// calls, FirebaseFirestore.getInstance().collection(name).get() giving a QuerySnapshot of
// QueryDocumentSnapshots (id, data), plus add / document(id).set for runs that seed data. Own
// code, written from the app's callers. Documents live in stubs.firebase.StubBackend (in memory,
// seeded from stubs/data/firebase.json); StubBackend.online = false makes calls fail UNAVAILABLE.
//
// Tasks: each call does its work at once and returns an already-completed play-services Task.
// Listeners added without an executor still run later, posted to the main looper (that is how
// play-services-tasks dispatches them), never inside the call.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import stubs.firebase.StubBackend

class FirebaseFirestore private constructor() {

    /** A top-level collection (a path with an odd number of segments, e.g. "locations"). */
    fun collection(collectionPath: String): CollectionReference {
        val segments = collectionPath.trim('/').split('/')
        require(collectionPath.isNotBlank() && segments.size % 2 == 1 && segments.none { it.isEmpty() }) {
            "Invalid collection reference. Collection references must have an odd number of segments, but $collectionPath has ${segments.size}"
        }
        return CollectionReference(this, collectionPath.trim('/'))
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(
    val firestore: FirebaseFirestore,
    val path: String
) {
    val id: String get() = path.substringAfterLast('/')

    /** Reads every document of the collection from the (stand-in) server, ordered by id. */
    fun get(): Task<QuerySnapshot> {
        if (!StubBackend.online) return Tasks.forException(unavailable("Failed to get documents from server"))
        return try {
            val docs = StubBackend.documents(path).map { (id, data) ->
                QueryDocumentSnapshot(DocumentReference(firestore, "$path/$id"), data)
            }
            Tasks.forResult(QuerySnapshot(docs))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    fun document(documentPath: String): DocumentReference {
        require(documentPath.isNotEmpty() && !documentPath.contains('/')) { "Invalid document id: $documentPath" }
        return DocumentReference(firestore, "$path/$documentPath")
    }

    /** Stores [data] under a new random id. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        if (!StubBackend.online) return Tasks.forException(unavailable("Failed to write document"))
        return try {
            val id = StubBackend.addDocument(path, data)
            Tasks.forResult(DocumentReference(firestore, "$path/$id"))
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}

class DocumentReference internal constructor(
    val firestore: FirebaseFirestore,
    val path: String
) {
    val id: String get() = path.substringAfterLast('/')

    /** Replaces the document with [data]. */
    fun set(data: Map<String, Any?>): Task<Void> {
        if (!StubBackend.online) return Tasks.forException(unavailable("Failed to write document"))
        return try {
            StubBackend.setDocument(path.substringBeforeLast('/'), id, data)
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path
    override fun hashCode() = path.hashCode()
    override fun toString() = "DocumentReference($path)"
}

/** The documents a query returned. */
class QuerySnapshot internal constructor(
    val documents: List<QueryDocumentSnapshot>
) : Iterable<QueryDocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()
    fun size(): Int = documents.size
    override fun iterator(): Iterator<QueryDocumentSnapshot> = documents.iterator()
}

/** One document of a query result; [data] is never null for these. */
class QueryDocumentSnapshot internal constructor(
    val reference: DocumentReference,
    val data: Map<String, Any>
) {
    val id: String get() = reference.id
    fun exists(): Boolean = true
    fun contains(field: String): Boolean = data.containsKey(field)
    fun get(field: String): Any? = data[field]
    fun getString(field: String): String? = data[field] as? String
    override fun toString() = "QueryDocumentSnapshot{key=${reference.path}, data=$data}"
}

/** A failed Firestore call; [code] says why (UNAVAILABLE when the backend can't be reached). */
class FirebaseFirestoreException @JvmOverloads constructor(
    message: String,
    val code: Code,
    cause: Throwable? = null
) : Exception(message, cause) {
    enum class Code {
        UNAVAILABLE
    }
}

private fun unavailable(what: String) = FirebaseFirestoreException(
    "$what (the client is offline)", FirebaseFirestoreException.Code.UNAVAILABLE
)
