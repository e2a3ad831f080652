/*
 * Unit tests of the key and parameter builders of UmpConsentHandler in mode 3. The four
 * constructor slots hold a builder's inputs. Each builder is checked for the value it builds and
 * for the GeneralSecurityException message of each missing or invalid input, which fixes the order
 * its checks run in. The last test fills the slots through the size setters and defaults instead
 * of the constructor.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException

class CryptoParamsTest {
    /**
     * Every test here uses mode 3. A null in a slot stands for an unset input.
     */
    private fun holder(first: Any?, second: Any?, third: Any?, fourth: Any?) = UmpConsentHandler(first, second, third, fourth, 3)

    /**
     * Returns the message, so a test can pin down which check failed first.
     */
    private fun failure(build: () -> Any?) = assertThrows(GeneralSecurityException::class.java) { build() }.message

    /**
     * Key material of the given length, for the size checks.
     */
    private fun bytes(size: Int) = Carrier(0, ByteSequence(ByteArray(size)))

    // AES-CTR-HMAC keys check parameters, key sizes and the id, and prefix by variant.
    @Test
    fun aesCtrHmacKey() {
        val tink = AesCtrHmacParams(16, 32, CryptoConstants.VARIANT_TINK)
        // TINK prefixes byte 1 and then the id in big-endian order, so 0x01020304 gives [1, 1, 2,
        // 3, 4]. CRUNCHY prefixes byte 0 and then the id, so 5 gives [0, 0, 0, 0, 5]. NO_PREFIX
        // with a null id gives an empty prefix.
        val key = holder(tink, bytes(16), bytes(32), 0x01020304).buildAesCtrHmacKey()!!
        assertArrayEquals(byteArrayOf(1, 1, 2, 3, 4), key.outputPrefix.array)
        val crunchy = AesCtrHmacParams(16, 32, CryptoConstants.VARIANT_CRUNCHY)
        assertArrayEquals(byteArrayOf(0, 0, 0, 0, 5), holder(crunchy, bytes(16), bytes(32), 5).buildAesCtrHmacKey()!!.outputPrefix.array)
        val plain = AesCtrHmacParams(16, 32, CryptoConstants.VARIANT_NO_PREFIX)
        assertEquals(0, holder(plain, bytes(16), bytes(32), null).buildAesCtrHmacKey()!!.outputPrefix.array.size)

        // The checks run in this order: parameters, then both keys present, then each key size
        // against the parameters, then the id against the variant.
        assertEquals("Cannot build without parameters", failure { holder(null, null, null, null).buildAesCtrHmacKey() })
        assertEquals("Cannot build without key material", failure { holder(tink, bytes(16), null, 1).buildAesCtrHmacKey() })
        assertEquals("AES key size mismatch", failure { holder(tink, bytes(32), bytes(32), 1).buildAesCtrHmacKey() })
        assertEquals("HMAC key size mismatch", failure { holder(tink, bytes(16), bytes(16), 1).buildAesCtrHmacKey() })
        assertEquals("Cannot create key without ID requirement with parameters with ID requirement",
            failure { holder(tink, bytes(16), bytes(32), null).buildAesCtrHmacKey() })
        assertEquals("Cannot create key with ID requirement with parameters without ID requirement",
            failure { holder(plain, bytes(16), bytes(32), 1).buildAesCtrHmacKey() })
        // SHA256 is a CryptoConstants value but not a variant, so this build ends in
        // IllegalStateException rather than a GeneralSecurityException.
        val unknown = AesCtrHmacParams(16, 32, CryptoConstants.SHA256)
        assertThrows(IllegalStateException::class.java) { holder(unknown, bytes(16), bytes(32), 1).buildAesCtrHmacKey() }
    }

    // The IV AEAD builders report the first unset slot, each in its own order.
    @Test
    fun ivAeadParams() {
        // The slots are key size, IV size, tag size and variant.
        val params = holder(16, 12, 16, FormatOption.TINK).buildIvAeadParams()!!
        assertEquals(listOf(16, 12, 16, FormatOption.TINK), listOf(params.keySize, params.ivSize, params.tagSize, params.variant))
        assertEquals("Key size is not set", failure { holder(null, 12, 16, FormatOption.TINK).buildIvAeadParams() })
        // buildIvAeadParams checks key size, then IV size, then variant, then tag size.
        assertEquals("IV size is not set", failure { holder(16, null, null, null).buildIvAeadParams() })
        assertEquals("Variant is not set", failure { holder(16, 12, null, null).buildIvAeadParams() })
        assertEquals("Tag size is not set", failure { holder(16, 12, null, FormatOption.TINK).buildIvAeadParams() })

        // buildIvTagAeadParams takes a KeyVariant and checks key size, then variant, then IV size,
        // then tag size.
        assertEquals(KeyVariant.TINK, holder(16, 12, 16, KeyVariant.TINK).buildIvTagAeadParams()!!.variant)
        assertEquals("Key size is not set", failure { holder(null, 12, 16, KeyVariant.TINK).buildIvTagAeadParams() })
        assertEquals("Variant is not set", failure { holder(16, null, null, null).buildIvTagAeadParams() })
        assertEquals("IV size is not set", failure { holder(16, null, null, KeyVariant.TINK).buildIvTagAeadParams() })
        assertEquals("Tag size is not set", failure { holder(16, 12, null, KeyVariant.TINK).buildIvTagAeadParams() })
    }

    // ECDSA hashes must fit the curve.
    @Test
    fun ecdsaParams() {
        val der = FormatOption.DER
        val tink = KeyVariant.TINK
        // The slots are encoding, curve, hash and variant. P384 accepts SHA512 as well as SHA384.
        assertEquals(CurveType.NIST_P384, holder(der, CurveType.NIST_P384, CryptoConstants.SHA512, tink).buildEcdsaParams()!!.curve)
        assertEquals("NIST_P256 requires SHA256", failure { holder(der, CurveType.NIST_P256, CryptoConstants.SHA384, tink).buildEcdsaParams() })
        assertEquals("NIST_P384 requires SHA384 or SHA512", failure { holder(der, CurveType.NIST_P384, CryptoConstants.SHA256, tink).buildEcdsaParams() })
        assertEquals("NIST_P521 requires SHA512", failure { holder(der, CurveType.NIST_P521, CryptoConstants.SHA384, tink).buildEcdsaParams() })
        // Unset inputs are reported in slot order.
        assertEquals("signature encoding is not set", failure { holder(null, null, null, null).buildEcdsaParams() })
        assertEquals("EC curve type is not set", failure { holder(der, null, null, null).buildEcdsaParams() })
        assertEquals("hash type is not set", failure { holder(der, CurveType.NIST_P256, null, null).buildEcdsaParams() })
        assertEquals("variant is not set", failure { holder(der, CurveType.NIST_P256, CryptoConstants.SHA256, null).buildEcdsaParams() })
    }

    // HMAC sizes are checked against the hash; the variant is passed before the hash.
    @Test
    fun hmacParams() {
        // The slots are key size, tag size, hash and variant, while HmacParams takes the variant
        // before the hash.
        val params = holder(16, 32, HmacHash.SHA256, KeyVariant.TINK).buildHmacParams()!!
        assertEquals(listOf(16, 32, KeyVariant.TINK, HmacHash.SHA256), listOf(params.keySize, params.tagSize, params.variant, params.hash))
        // Key size 12 with tag size 5 throws InvalidAlgorithmParameterException, a subclass of
        // GeneralSecurityException. The message cases below use key size 16 to get past this
        // check.
        assertThrows(InvalidAlgorithmParameterException::class.java) { holder(12, 5, HmacHash.SHA256, KeyVariant.TINK).buildHmacParams() }
        assertEquals("Invalid tag size in bytes 9; must be at least 10 bytes", failure { holder(16, 9, HmacHash.SHA256, KeyVariant.TINK).buildHmacParams() })
        // Each upper tag limit is the digest length of its hash in bytes. The loop shows that each
        // limit is accepted and one byte more is rejected.
        val limits = mapOf(HmacHash.SHA1 to 20, HmacHash.SHA224 to 28, HmacHash.SHA256 to 32, HmacHash.SHA384 to 48, HmacHash.SHA512 to 64)
        for ((hash, limit) in limits) {
            holder(16, limit, hash, KeyVariant.TINK).buildHmacParams()
            assertEquals("Invalid tag size in bytes ${limit + 1}; can be at most $limit bytes for $hash",
                failure { holder(16, limit + 1, hash, KeyVariant.TINK).buildHmacParams() })
        }
        // Unset inputs are reported as key size, then tag size, then hash, then variant.
        assertEquals("key size is not set", failure { holder(null, null, null, null).buildHmacParams() })
        assertEquals("tag size is not set", failure { holder(16, null, null, null).buildHmacParams() })
        assertEquals("hash type is not set", failure { holder(16, 16, null, null).buildHmacParams() })
        assertEquals("variant is not set", failure { holder(16, 16, HmacHash.SHA1, null).buildHmacParams() })
    }

    // The setters accept only the listed sizes and keep the earlier value otherwise.
    @Test
    fun sizeSetters() {
        // Mode 3 with no slot values, filled in through the setters.
        val builder = UmpConsentHandler(3)
        builder.setKeySize(24)
        builder.setIvSize(16)
        // The default tag size is 16.
        builder.useDefaultTagSize()
        // A rejected size throws and leaves the earlier values in place. The default IV size is
        // 12.
        assertThrows(InvalidAlgorithmParameterException::class.java) { builder.setKeySize(20) }
        assertThrows(GeneralSecurityException::class.java) { builder.setIvSize(8) }
        assertEquals(listOf(24, 16, 16), listOf(builder.first, builder.second, builder.third))
        builder.useDefaultIvSize()
        assertEquals(12, builder.second)
    }
}
