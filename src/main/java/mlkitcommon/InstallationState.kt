package mlkitcommon

class InstallationId(@JvmField val id: String)

/** The installation, its refresh token, and the current auth token with its expiry (ms since the epoch). */
class InstallationState(
    @JvmField val installation: InstallationId?,
    @JvmField val refreshToken: String?,
    @JvmField val authToken: String?,
    @JvmField val expiry: Long
)
