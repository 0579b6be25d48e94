package mx.dranevio.mx

import com.google.gson.annotations.SerializedName

/**
 * Body of the device registration sent to the catalogue/client service.
 */
class RegisterUserRequest(
    @SerializedName("UUID") val uuid: String,
    @SerializedName("deviceInfo") val deviceInfo: Map<String, String>
)
