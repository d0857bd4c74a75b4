/*
 * Turns a stored secrets string into an ApiSecret and, when that string is not in the
 * ampersand-separated layout, re-encrypts the secrets into that layout under a newly generated
 * AES-256 key. secretsCryptor.isWellFormed picks the path. Well-formed input is split on "&" and
 * each piece is decoded by secretsCryptor.encoder. Piece 0 is the raw key that decrypts the other
 * seven. Other input goes through cryptor.decryptApiKey into JSON. The result pairs the string to
 * keep with the parsed secret.
 */
package app.secrets

import app.common.crash.CrashReporter
import e.c.b.e.crypto.AesCryptor
import e.c.b.e.crypto.EncryptedDataValidator
import app.measurement.model.ApiSecret
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import org.json.JSONObject

/**
 * cryptor is used only for the non-well-formed input; secretsCryptor supplies the check, the
 * encoder, the charset and the field cipher for the eight-part layout.
 */
class SecretsInitialiser(
    @JvmField val cryptor: AesCryptor,
    @JvmField val secretsCryptor: EncryptedDataValidator
) {

    /**
     * Read only when decryptApiKey throws IllegalArgumentException, so it must be assigned before
     * such a call or the property access itself throws.
     */
    lateinit var crashReporter: CrashReporter

    /**
     * Outcomes: well-formed input returns the input string unchanged; other input that parses
     * returns a new eight-part string; other input that does not parse returns null for both
     * fields.
     */
    fun initialiseSecrets(encryptedApiSecrets: String): InitialisedSecretsResult {
        var apiSecret: ApiSecret? = null
        // The same check runs again at the re-encryption step on the same input, so a well-formed
        // string is never re-encrypted.
        if (secretsCryptor.isWellFormed(encryptedApiSecrets)) {
            try {
                // Piece order is key, client id, client secret, hmac, code, sentryUrl, api
                // endpoint, data endpoint, matching the format string used when writing.
                val encryptedFormattedSecrets = encryptedApiSecrets.split("&")

                // The key is only encoded, not encrypted, so decoding piece 0 yields the raw AES
                // key bytes for all seven decrypt calls.
                val encryptionKey = secretsCryptor.encoder.decode(encryptedFormattedSecrets[0])
                val clientId = secretsCryptor.encoder.decode(encryptedFormattedSecrets[1])
                val clientSecret = secretsCryptor.encoder.decode(encryptedFormattedSecrets[2])
                val hmac = secretsCryptor.encoder.decode(encryptedFormattedSecrets[3])
                val code = secretsCryptor.encoder.decode(encryptedFormattedSecrets[4])
                val sentryUrl = secretsCryptor.encoder.decode(encryptedFormattedSecrets[5])
                val apiEndpoint = secretsCryptor.encoder.decode(encryptedFormattedSecrets[6])
                val dataEndpoint = secretsCryptor.encoder.decode(encryptedFormattedSecrets[7])

                val decryptedClientId = secretsCryptor.cryptor.decrypt(encryptionKey, clientId)
                val decryptedClientSecret = secretsCryptor.cryptor.decrypt(encryptionKey, clientSecret)
                val decryptedHmac = secretsCryptor.cryptor.decrypt(encryptionKey, hmac)
                val decryptedCode = secretsCryptor.cryptor.decrypt(encryptionKey, code)
                val decryptedSentryUrl = secretsCryptor.cryptor.decrypt(encryptionKey, sentryUrl)
                val decryptedApiEndpoint = secretsCryptor.cryptor.decrypt(encryptionKey, apiEndpoint)
                val decryptedDataEndpoint = secretsCryptor.cryptor.decrypt(encryptionKey, dataEndpoint)

                // Bytes become text through String(ByteArray), while encryption converts text with
                // secretsCryptor.charset.
                apiSecret = ApiSecret(
                    String(decryptedHmac),
                    String(decryptedClientId),
                    String(decryptedClientSecret),
                    String(decryptedCode),
                    String(decryptedSentryUrl),
                    String(decryptedApiEndpoint),
                    String(decryptedDataEndpoint)
                )
            } catch (ex: Exception) {
                ex.toString()
                // Only the listed crypto exceptions leave apiSecret null while the caller still
                // gets the original string; any other exception is rethrown.
                apiSecret = when (ex) {
                    is NoSuchPaddingException, is NoSuchAlgorithmException, is InvalidKeyException,
                    is BadPaddingException, is InvalidAlgorithmParameterException,
                    is IllegalBlockSizeException -> null
                    else -> throw ex
                }
            }
        } else {
            // Stays empty if decryptApiKey throws IllegalArgumentException, which then skips JSON
            // parsing and leaves apiSecret null.
            var decrypted = ""
            try {
                // Only IllegalArgumentException is caught here; anything else propagates to the
                // caller.
                decrypted = cryptor.decryptApiKey(
                    encryptedApiSecrets, "j70UBiwX+EEvEvvLOHGsa7ACvCXhSVLX44k+R7flsTVAjW6yN7TsShhH464mFcVRmM22jkYy8Wpp+f9muL08Op=="
                )
            } catch (iae: IllegalArgumentException) {
                crashReporter.log(
                    "Secrets: Something went wrong with decoding ApiSecret: ${iae.localizedMessage}"
                )
            }

            if (decrypted.isNotEmpty()) {
                // Expects {"client":{hmac,id,secret,code,sentryUrl},"endpoints":{api,data}}; a
                // missing object or key throws JSONException, which is not caught.
                val jsonObjSecrets = JSONObject(decrypted)
                val jsonObjClient = jsonObjSecrets.getJSONObject("client")
                val jsonObjEndpoints = jsonObjSecrets.getJSONObject("endpoints")

                apiSecret = ApiSecret(
                    hmac = jsonObjClient.getString("hmac"),
                    id = jsonObjClient.getString("id"),
                    secret = jsonObjClient.getString("secret"),
                    code = jsonObjClient.getString("code"),
                    sentryUrl = jsonObjClient.getString("sentryUrl"),
                    apiEndpoint = jsonObjEndpoints.getString("api"),
                    dataEndpoint = jsonObjEndpoints.getString("data")
                )
            }
        }

        // Well-formed input skips the block below, so the caller gets back exactly what it passed
        // in.
        var encryptedOutput: String? = encryptedApiSecrets
        if (!secretsCryptor.isWellFormed(encryptedApiSecrets)) {
            try {
                if (apiSecret != null) {
                    val rng = SecureRandom()
                    //generate new encryption key
                    val keyGen = KeyGenerator.getInstance("AES")
                    // A 256-bit key encodes to 32 raw bytes, which are stored in the output next
                    // to the ciphertexts.
                    keyGen.init(256, rng)
                    val generatedKey = keyGen.generateKey()
                    val encryptionKey = generatedKey.encoded

                    // Every field is converted with secretsCryptor.charset and encrypted under the
                    // same fresh key, mirroring the single-key decryption of the well-formed path.
                    val encryptedClientId =
                        secretsCryptor.cryptor.encrypt(encryptionKey, apiSecret.id.toByteArray(secretsCryptor.charset))
                    val encryptedClientSecret =
                        secretsCryptor.cryptor.encrypt(encryptionKey, apiSecret.secret.toByteArray(secretsCryptor.charset))
                    val encryptedHmac =
                        secretsCryptor.cryptor.encrypt(encryptionKey, apiSecret.hmac.toByteArray(secretsCryptor.charset))
                    val encryptedCode =
                        secretsCryptor.cryptor.encrypt(encryptionKey, apiSecret.code.toByteArray(secretsCryptor.charset))
                    val encryptedSentryUrl =
                        secretsCryptor.cryptor.encrypt(encryptionKey, apiSecret.sentryUrl.toByteArray(secretsCryptor.charset))
                    val encryptedApi =
                        secretsCryptor.cryptor.encrypt(encryptionKey, apiSecret.apiEndpoint.toByteArray(secretsCryptor.charset))
                    val encryptedData = secretsCryptor.cryptor.encrypt(
                        encryptionKey, apiSecret.dataEndpoint.toByteArray(
                            secretsCryptor.charset
                        )
                    )

                    // The key is stored only in encoded form so that a later well-formed parse can
                    // recover it from piece 0.
                    val encryptedKey = secretsCryptor.encoder.encode(encryptionKey)
                    val encryptedClientIdString = secretsCryptor.encoder.encode(encryptedClientId)
                    val encryptedClientSecretString = secretsCryptor.encoder.encode(encryptedClientSecret)
                    val encryptedHmacString = secretsCryptor.encoder.encode(encryptedHmac)
                    val encryptedCodeString = secretsCryptor.encoder.encode(encryptedCode)
                    val encryptedSentryUrlString = secretsCryptor.encoder.encode(encryptedSentryUrl)
                    val encryptedApiString = secretsCryptor.encoder.encode(encryptedApi)
                    val encryptedDataString = secretsCryptor.encoder.encode(encryptedData)

                    // Eight %s joined by seven "&" give the piece order that the split expects.
                    // For example, a key piece K and field pieces A through G become
                    // "K&A&B&C&D&E&F&G".
                    encryptedOutput = String.format(
                        Locale.getDefault(),
                        "%s&%s&%s&%s&%s&%s&%s&%s",
                        encryptedKey,
                        encryptedClientIdString,
                        encryptedClientSecretString,
                        encryptedHmacString,
                        encryptedCodeString,
                        encryptedSentryUrlString,
                        encryptedApiString,
                        encryptedDataString
                    )
                } else {
                    // No secret means nothing to re-encrypt, so the result holds null in both
                    // fields.
                    encryptedOutput = null
                }
            } catch (ex: Exception) {
                // This uses the nullable reporter on secretsCryptor, not this class's lateinit
                // one, so a missing reporter skips the log.
                secretsCryptor.crashReporter?.log("Error encrypting secret : $ex")
                // Unlike the decryption catch, InvalidAlgorithmParameterException is not listed
                // here, so it is rethrown.
                encryptedOutput = when (ex) {
                    is NoSuchPaddingException, is NoSuchAlgorithmException,
                    is InvalidKeyException, is BadPaddingException, is IllegalBlockSizeException -> null
                    else -> throw ex
                }
            }
        }
        return InitialisedSecretsResult(encryptedOutput, apiSecret)
    }

    /**
     * Both fields may be null.
     */
    data class InitialisedSecretsResult(
        @JvmField val encryptedApiSecrets: String?,
        @JvmField val apiSecret: ApiSecret?
    )
}
