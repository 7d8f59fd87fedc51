// Stand-ins for the camera library's package C (not served here): the camera repository M_2 (lock a, open cameras b,
// cameras being released c, shared pending release future d, and e: that future as its resolver B.f keeps it), a
// camera F_2, the release report G_2, and the image-reader listener j0_2 and image reader k0 (interfaces, supplied by
// the library).
// G_2 does what the caller's comment says: once a camera's release has run it reports back, so the repository no
// longer tracks that camera in c; under the lock, once c is empty, it completes the kept future e and clears e and d.
package C

class M_2 {
    val a = Any()
    val b: MutableMap<Any?, F_2> = LinkedHashMap()
    val c: MutableSet<F_2> = LinkedHashSet()
    var d: r2.a_2? = null
    var e: r2.PendingFuture? = null
}

interface F_2 {
    fun release(): r2.a_2
}

class G_2(val repository: M_2, val camera: F_2) : Runnable {
    override fun run() {
        synchronized(repository.a) {
            repository.c.remove(camera)
            if (repository.c.isEmpty()) { repository.e?.complete(); repository.e = null; repository.d = null }
        }
    }
}

interface j0_2 {
    fun b(imageReader: k0)
}

interface k0 {
    fun acquireLatestImage(): w.Z_2?
}
