// Stand-in for the mobile scanner plugin's handler (not served here): what setting the background
// service does is not in the code; it counts the requests.
package scanner

class MobileScannerHandler {
    var backgroundServiceRequests = 0
        private set

    fun setBackgroundService() {
        backgroundServiceRequests++
    }
}
