// Stand-in for the camera library's F.k_2 (not served here): S is an already completed future, per the caller's comment.
package F

object k_2 {
    val S: r2.a_2 = r2.PendingFuture().apply { complete() }
}
