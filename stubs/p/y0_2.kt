// Stand-ins for package p (camera library, not served here). y0_2 is the ZSL control: c.m(image) takes the latest
// image; what is done with it is not revealed, so it is recorded. l_2 is the request-complete listener holding its
// completer in c.
package p

class y0_2 {
    val c = Images()

    class Images {
        val images = mutableListOf<w.Z_2>()
        fun m(image: w.Z_2) { images += image }
    }
}

class l_2 {
    var c: T.i_2? = null
}
