/*
 * Wraps a JSON-over-HTTP API for login, encrypted sync push and pull, and logout. Every public
 * call goes through req, which opens one connection, sends an optional JSON body and reads the
 * reply. It turns redirects, empty bodies, non-JSON text and failure codes into
 * IllegalStateException with a German message, and otherwise returns the parsed object. The base
 * address is resolved again on each call, so changing the system property takes effect on the next
 * request.
 */
package de.norrono.schattennetzbrowser.data

import de.norrono.schattennetzbrowser.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object ApiClient {
    // The system property schattennetz.api points the client at another server, such as one on this machine
    private val base get()=System.getProperty("schattennetz.api") ?: BuildConfig.BROWSER_BASE_URL
    /**
     * Blocks the calling thread on network I/O, bounded by a 10 s connect timeout and a 20 s read
     * timeout.
     */
    private fun req(base:String,path:String,method:String="GET",body:JSONObject?=null,token:String?=null):JSONObject {
        // Normalizes the join: a base of `"x/"` with its quotes and a path of `/login.php` become
        // `x/login.php`, with exactly one slash between them.
        val full="${base.trim().removeSurrounding("\"").trimEnd('/')}/${path.trim().trimStart('/')}"
        val c=URL(full).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx reaches the explicit redirect check below instead
        // of being silently chased.
        c.requestMethod=method; c.connectTimeout=10000; c.readTimeout=20000; c.instanceFollowRedirects=false; c.useCaches=false
        c.setRequestProperty("Accept","application/json")
        c.setRequestProperty("Cache-Control","no-cache")
        c.setRequestProperty("X-Requested-With","SCHATTENNETZ-Browser")
        c.setRequestProperty("User-Agent","SCHATTENNETZ-Browser/1.0.4")
        // A null or blank token sends neither auth header; otherwise the same token goes in both
        // headers.
        if(!token.isNullOrBlank()) {
            c.setRequestProperty("Authorization","Bearer $token")
            c.setRequestProperty("X-Auth-Token",token)
        }
        // doOutput and the headers must be set before anything touches the streams or
        // responseCode, because that opens the connection.
        if(body!=null){ c.doOutput=true; c.setRequestProperty("Content-Type","application/json; charset=utf-8") }
        try{
            if(body!=null){ c.outputStream.bufferedWriter(Charsets.UTF_8).use{it.write(body.toString())} }
            // Reading responseCode sends the request, after any body has been written and closed.
            val code=c.responseCode
            val location=c.getHeaderField("Location").orEmpty()
            // Error responses still carry a body, so read the error stream for non-2xx codes
            val rawBody=(if(code in 200..299) c.inputStream else c.errorStream)?.bufferedReader(Charsets.UTF_8)?.use{it.readText()}.orEmpty()
            val text=rawBody.removePrefix("").trim()
            // This check comes before the empty-body check, so a bodiless redirect still reports
            // its code and target.
            if(code in 300..399) {
                throw IllegalStateException("Die API wurde umgeleitet (HTTP $code). Prüfe den Serverpfad /api/browser/.${if(location.isNotBlank()) " Ziel: $location" else ""}")
            }
            if(text.isBlank()) {
                throw IllegalStateException("Der Server hat leer geantwortet (HTTP $code).")
            }
            // If parsing fails, the message carries at most 220 characters of the reply with
            // whitespace runs collapsed to single spaces.
            val json=parseJsonObject(text) ?: run {
                val compact=text.replace(Regex("\\s+")," ").take(220)
                val hint=if(compact.startsWith("<!DOCTYPE",ignoreCase=true)||compact.startsWith("<html",ignoreCase=true)) " Statt JSON kam eine HTML-Seite. Prüfe, ob die neuen Dateien wirklich unter /api/browser/ liegen." else ""
                throw IllegalStateException("Der Server hat keine gültige JSON-Antwort geliefert (HTTP $code).$hint Antwort: $compact")
            }
            // A non-2xx code throws with the server's error text, or a generic message when that
            // text is blank.
            if(code !in 200..299||!json.optBoolean("",true)) {
                throw IllegalStateException(json.optString("error").ifBlank{"Serverfehler HTTP $code"})
            }
            // The finally block disconnects on both the return and every throw.
            return json
        } finally { c.disconnect() }
    }

    // Falls back to the outermost {...} block when the response has extra text around the JSON
    private fun parseJsonObject(raw:String):JSONObject? {
        // The return inside runCatching exits parseJsonObject at once; a parse failure just falls
        // through to the fallback.
        runCatching { return JSONObject(raw) }
        val first=raw.indexOf('{')
        val last=raw.lastIndexOf('}')
        // For `ok {"a":1} end`, the substring from the first `{` to the last `}` is `{"a":1}`;
        // with no brace pair the method returns null.
        if(first>=0&&last>first) {
            runCatching { return JSONObject(raw.substring(first,last+1)) }
        }
        return null
    }
    /**
     * getJSONObject and getString throw if the user object or either token is missing, while a
     * missing email becomes an empty string.
     */
    fun login(login:String,password:String,device:String)=req(base,"login.php","POST",JSONObject().put("login",login).put("password",password).put("device_name",device)).let{
        val u=it.getJSONObject("user")
        LoginResult(it.getString("mobile_token"),it.getString("browser_token"),u.getString("username"),u.optString("email"))
    }
    fun push(token:String,category:String,payload:EncryptedPayload)=req(base,"sync_push.php","POST",JSONObject().put("category",category).put("ciphertext",payload.ciphertext).put("salt",payload.salt).put("",payload.iv).put("iterations",payload.iterations).put("schema_version",1),token)
    /**
     * The category is URL-encoded into the query; a reply without a data object yields null, and a
     * missing iteration count defaults to 210000.
     */
    fun pull(token:String,category:String):EncryptedPayload? {
        val data=req(base,"sync_pull.php?category=${URLEncoder.encode(category,"UTF-8")}",token=token).optJSONObject("data") ?: return null
        return EncryptedPayload(data.getString("ciphertext"),data.getString("salt"),data.getString(""),data.optInt("iterations",210000))
    }
    /**
     * Swallows every failure, network or server, so logout never throws.
     */
    fun logout(token:String){ runCatching{req(base,"logout.php","POST",JSONObject(),token)} }
}
