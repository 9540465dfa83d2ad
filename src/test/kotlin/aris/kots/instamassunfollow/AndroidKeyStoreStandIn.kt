/*
 * Gives the JCA a provider named "AndroidKeyStore" whose key store and AES key generator share one
 * in-memory map of keys by alias. A key comes into being only through the generator. engineInit
 * takes the alias from the KeyGenParameterSpec, and engineGenerateKey makes a SunJCE AES key and
 * files it under that alias, where the store then finds it. install must run before any code asks
 * for either service.
 */
package aris.kots.instamassunfollow

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for the phone's Android Keystore, which Robolectric lacks: the "AndroidKeyStore" key store and
 * its AES key generator, keeping the keys in memory. [install] puts it in place of any earlier copy.
 */
class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1", "Stand-in for the Android Keystore") {
    init {
        // The JCA builds these classes by reflection from their names, which needs public classes
        // with no-argument constructors; Kotlin nested classes hold no outer reference, so they
        // qualify.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other spec type fails the cast with ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * A second key generated for the same alias replaces the first.
         */
        override fun engineGenerateKey(): SecretKey = KeyGenerator.getInstance("AES", "SunJCE").generateKey().also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * KeyStore refuses other calls until load has run, so doing nothing lets load(null)
         * succeed.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    companion object {
        /**
         * Every provider instance shares this map and install never clears it, so keys made in one
         * test are still there for later tests in the same JVM.
         */
        val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            // addProvider ignores a provider whose name is already installed, so the old one goes
            // first. The new one is placed last in preference, so an AES generator request reaches
            // it only when it names "AndroidKeyStore".
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
