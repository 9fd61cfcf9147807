package data

import kotlinx.serialization.Serializable

/**
 * Reply of the photographers request: `{data: {photographers: [...]}}`. data is null when the
 * request failed.
 */
@Serializable
class PhotographersResponse {
    var data: PhotographersData? = null
}

@Serializable
class PhotographersData {
    var photographers: List<Photographer>? = null
}

@Serializable
class Photographer {
    var id: String? = null
    var name: String? = null
    var title: String? = null
    var description: String? = null
    var email: String? = null
    var phone: String? = null
    var website: String? = null
    var avatar: String? = null
}
