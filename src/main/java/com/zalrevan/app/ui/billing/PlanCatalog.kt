/*
 * Picks the plans the plans screen offers for sale: one TV plan and one mobile plan. A plan counts
 * as purchasable when its price is above zero; its platform (platform, device_type or audience on
 * the server) names the screen it is for. When several plans share a platform, the first one in
 * the server's order wins. The map keeps "tv" before "mobile" and leaves out a key with no plan.
 */
package com.zalrevan.app.ui.billing

import com.zalrevan.app.data.CustomerPlan

object PlanCatalog {
    const val TV = "tv"
    const val MOBILE = "mobile"

    fun resolveTvAndMobile(plans: List<CustomerPlan>): Map<String, CustomerPlan> {
        val purchasable = plans.filter { it.price > 0.0 }
        val result = LinkedHashMap<String, CustomerPlan>()
        purchasable.firstOrNull { platformOf(it) == TV }?.let { result[TV] = it }
        purchasable.firstOrNull { platformOf(it) == MOBILE }?.let { result[MOBILE] = it }
        return result
    }

    /**
     * "tv", "smart_tv" and "TV Box" are TV; "mobile", "celular", "phone" and "smartphone" are
     * mobile; anything else, or no platform, is neither.
     */
    private fun platformOf(plan: CustomerPlan): String? {
        val value = plan.platform?.trim()?.lowercase() ?: return null
        return when {
            value.contains("tv") -> TV
            value in listOf("mobile", "celular", "phone", "smartphone") -> MOBILE
            else -> null
        }
    }
}
