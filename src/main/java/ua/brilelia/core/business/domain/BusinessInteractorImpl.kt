/*
 * Thin source for business data over the REST API's business endpoints. It attaches the stored
 * user's id when a user exists.
 */
package ua.brilelia.core.business.domain

import ua.brilelia.base.storage.PrefsManager
import unnamed.BusinessInteractor
import unnamed.RestApi

class BusinessInteractorImpl(restApi: RestApi, private val prefs: PrefsManager) : BusinessInteractor {
    private val businessApi = restApi.businessApi()

    /**
     * prefs.user?.id passes null when no user is stored.
     */
    override fun getBusiness(id: String) = businessApi.getBusiness(id, prefs.user?.id)

    /**
     * Service ids go as one comma-joined string, e.g. ["a","b"] becomes "a,b".
     */
    override fun getBookableServices(businessId: String, servicesIds: List<String>) =
        businessApi.getBookableServices(businessId, servicesIds.joinToString(","))
}
