// Stand-in for the profile installer's result callback (androidx, not served here).
package installer

import java.io.Serializable

interface InstallResultCallback {
    fun onProfileCompressed()

    fun onInstallResult(resultCode: Int, data: Serializable?)
}
