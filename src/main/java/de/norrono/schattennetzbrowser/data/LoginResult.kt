/*
 * Holds both tokens, the username and the email returned by login.
 */
package de.norrono.schattennetzbrowser.data

data class LoginResult(val mobileToken:String,val browserToken:String,val username:String,val email:String)
