/*
 * Encrypts and decrypts whole files with AES, using one key derived from a fixed passphrase, so
 * any output of the encrypt methods can be read back by decrypt. Encryption stores the ciphertext
 * as Base64 text, and decryption Base64-decodes the file before deciphering, so decrypt expects
 * files written by this object. Cipher failures are printed and turned into null, which saveFile
 * reports as false and the ByteArray variant of decrypt returns as is. getFile reads the source
 * bytes for the path-based methods.
 */
package com.jalveria.VideoLock.support

import android.util.Base64

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.security.Key

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object SecretFile {

    @JvmStatic
    @Throws(Exception::class)
    fun encrypt(src: String?, desFolder: String, fileName: String):Boolean{
        // Reads the whole source file into memory; with PKCS5 padding a 20-byte file becomes 32
        // cipher bytes, saved as 44 Base64 characters.
        val src = getFile(src)
        var encrptedBytes : ByteArray?
        try{
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            val key = keyGen("MySecreTIceCreaM")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            encrptedBytes = cipher.doFinal(src)
        }catch(ex:Exception){
            ex.printStackTrace()
            encrptedBytes = null
        }
        // If encryption failed, bytes is null and the bytes!! in saveFile throws inside its try,
        // so false is returned.
        return saveFile("encrypt", encrptedBytes, desFolder, fileName)
    }
    /**
     * Same as encrypt, but it takes bytes already in memory, such as image data, instead of a
     * path.
     */
    @Throws(Exception::class)
    fun encryptVideoImages(src: ByteArray, desFolder: String, fileName: String):Boolean{
        var encrptedBytes : ByteArray?
        try{
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            val key = keyGen("MySecreTIceCreaM")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            encrptedBytes = cipher.doFinal(src)
        }catch(ex:Exception){
            ex.printStackTrace()
            encrptedBytes = null
        }
        return saveFile("encrypt", encrptedBytes, desFolder, fileName)
    }
    // Derives the AES key from the passphrase, using the passphrase itself as salt.
    @Throws(Exception::class)
    fun keyGen(k: String): Key {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        // Because the salt comes from the passphrase, every call yields the same key; 12
        // iterations and a 128-bit length give a 16-byte AES-128 key.
        val spec = PBEKeySpec(k.toCharArray(), k.toByteArray(), 12, 128)
        val bytes = f.generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    @Throws(Exception::class)
    fun decrypt(src: String?, desFolder: String, fileName: String): Boolean {
        // Undoes the Base64 text layer written by saveFile before the cipher sees the data.
        val src = Base64.decode(getFile(src), Base64.NO_WRAP)
        var decryptedBytes : ByteArray?
        try{
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            val key = keyGen("MySecreTIceCreaM")
            cipher.init(Cipher.DECRYPT_MODE, key)
            decryptedBytes = cipher.doFinal(src)
        }catch(ex:Exception){
            ex.printStackTrace()
            decryptedBytes = null
        }
        return saveFile("decrypt", decryptedBytes, desFolder, fileName)
    }

    /**
     * Returns the plaintext in memory instead of writing it, or null when deciphering fails, for
     * instance on a wrong key or bad padding.
     */
    @Throws(Exception::class)
    fun decrypt(src: String?): ByteArray? {
        val src = Base64.decode(getFile(src), Base64.NO_WRAP)
        var decryptedBytes : ByteArray?
        try{
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            val key = keyGen("MySecreTIceCreaM")
            cipher.init(Cipher.DECRYPT_MODE, key)
            decryptedBytes = cipher.doFinal(src)
        }catch(ex:Exception){
            ex.printStackTrace()
            decryptedBytes = null
        }
        return decryptedBytes
    }


    fun getFile(file: String?): ByteArray? {
        val file = File(file)
        var bytes: ByteArray? = null
        var fInputStream: FileInputStream?
        try {
            fInputStream = FileInputStream(file)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            fInputStream = null
        }
        // The buffer size comes from available(), and a single read then fills it.
        try{bytes = ByteArray(fInputStream!!.available())
        }catch(e: IOException)
        { e.printStackTrace() }
        try{fInputStream!!.read(bytes)
        } catch (e: IOException) { e.printStackTrace() }
        fInputStream?.close()
        return bytes
    }

    // "encrypt" writes the bytes as Base64 text, "decrypt" writes them raw.
    private fun saveFile(type: String, bytes: ByteArray?, desFolder: String, filename: String): Boolean {
        try {
            val file = File(desFolder)
            // An existing folder counts as created; only a failing mkdirs makes the save return
            // false.
            var created = true
            if (!file.exists()) {
                created = file.mkdirs()
            }
            val outfile = File(file, filename)
            if (created) {
                // The output file is created or truncated here, so a type other than encrypt or
                // decrypt leaves it empty and still returns true.
                FileOutputStream(outfile).use { outstream ->

                    if (type.equals("encrypt", ignoreCase = true)) {
                        val bytesString = Base64.encodeToString(bytes!!, Base64.NO_WRAP)
                        outstream.write(bytesString.toByteArray())
                        outstream.close()
                    } else if (type.equals("decrypt", ignoreCase = true)) {
                        outstream.write(bytes!!)
                        outstream.close()
                    }
                }
            } else {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true

    }
}
