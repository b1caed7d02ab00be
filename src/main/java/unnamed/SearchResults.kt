package unnamed

/** The businesses and service subtypes a user searched for, newest first. */
class SearchResults(
    private val businesses: MutableList<SearchedBusiness> = mutableListOf(),
    private val subtypes: MutableList<Subtype> = mutableListOf()
) {
    fun businesses() = businesses
    fun subtypes() = subtypes
}

class SearchedBusiness(private val id: String, val name: String) {
    fun id() = id
}

class Subtype(private val id: String, val name: String) {
    fun id() = id
}
