// Stand-in for the weather provider app's data-sharing library (not the real library): a value
// with its unit, as the provider sends it.
package org.dorlaza.datasharing.json

import kotlinx.serialization.Serializable

@Serializable
data class BreezyUnit(val value: Double? = null, val unit: String? = null)
