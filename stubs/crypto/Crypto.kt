// Stand-in for a crypto engine lookup (library internal, not served here). The declared
// NoSuchAlgorithmException and NoSuchPaddingException are those of javax.crypto.Cipher.getInstance,
// so the provider looks a transformation up there (with the given Provider, when one is given).
package crypto

import java.security.NoSuchAlgorithmException
import java.security.Provider
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException

interface EngineLookup {
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun resolveAlgorithm(name: String): Any
}

class EngineProvider {
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun getInstance(name: String, provider: Provider?): Any =
        if (provider == null) Cipher.getInstance(name) else Cipher.getInstance(name, provider)
}
