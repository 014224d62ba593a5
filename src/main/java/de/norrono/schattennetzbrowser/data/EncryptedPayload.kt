/*
 * Holds one encrypted sync record as it is pushed to and pulled from the server.
 */
package de.norrono.schattennetzbrowser.data

data class EncryptedPayload(val ciphertext:String,val salt:String,val iv:String,val iterations:Int) {
    override fun toString()="EncryptedPayload(ciphertext=$ciphertext, salt=$salt$iv, iterations=$iterations)"
}
