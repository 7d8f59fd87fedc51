// Stand-in for E0.b_2 (camera library, not served here): the camera-availability source; R is its executor.
package E0

import java.util.concurrent.Executor

class b_2(val R: Executor)
