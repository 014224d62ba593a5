/*
 * Stores browser settings and string lists in a private SharedPreferences file. Each boolean
 * property reads the file on every access and writes with apply. The lists (history, bookmarks,
 * tabs) are stored as JSON array strings. exportSettings and importSettings carry only the
 * settings, under their own key names.
 */
package de.norrono.schattennetzbrowser.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class BrowserPreferences(c:Context) {
 private val p:SharedPreferences=c.getSharedPreferences("browser_preferences",Context.MODE_PRIVATE)
 /**
  * The save flags default to off, while javascript, safeBrowsing and blockThirdParty default to
  * on.
  */
 var saveHistory:Boolean;get()=p.getBoolean("history",false);set(v){p.edit().putBoolean("history",v).apply()}
 var saveCookies:Boolean;get()=p.getBoolean("cookies",false);set(v){p.edit().putBoolean("cookies",v).apply()}
 var savePasswords:Boolean;get()=p.getBoolean("passwords",false);set(v){p.edit().putBoolean("passwords",v).apply()}
 var saveForms:Boolean;get()=p.getBoolean("forms",false);set(v){p.edit().putBoolean("forms",v).apply()}
 var saveDownloads:Boolean;get()=p.getBoolean("downloads",false);set(v){p.edit().putBoolean("downloads",v).apply()}
 var javascript:Boolean;get()=p.getBoolean("javascript",true);set(v){p.edit().putBoolean("javascript",v).apply()}
 var safeBrowsing:Boolean;get()=p.getBoolean("safe_browsing",true);set(v){p.edit().putBoolean("safe_browsing",v).apply()}
 var blockThirdParty:Boolean;get()=p.getBoolean("block_third_party",true);set(v){p.edit().putBoolean("block_third_party",v).apply()}
 var firstRun:Boolean;get()=p.getBoolean("first_run",true);set(v){p.edit().putBoolean("first_run",v).apply()}
 var anonymityMode:Boolean;get()=p.getBoolean("anonymity_mode",false);set(v){p.edit().putBoolean("anonymity_mode",v).apply()}
 fun history()=jsonList("history_data"); fun bookmarks()=jsonList("bookmarks_data")
 /**
  * Never returns an empty list: a missing, empty or unreadable tab list yields one default entry.
  */
 fun tabs()=jsonList("tabs_data").ifEmpty{mutableListOf("https://vendor.example/")}
 /**
  * History is trimmed when saved, keeping the newest 500, so 520 entries lose their first 20.
  */
 fun saveBookmarks(l:List<String>)=saveList("bookmarks_data",l); fun saveHistory(l:List<String>)=saveList("history_data",l.takeLast(500)); fun saveTabs(l:List<String>)=saveList("tabs_data",l)
 // Keeps the security-related settings across a reset
 fun clearAll(){val js=javascript;val sb=safeBrowsing;val an=anonymityMode;p.edit().clear().apply();javascript=js;safeBrowsing=sb;anonymityMode=an}
 /**
  * The export keys differ from the storage keys (save_history versus history); firstRun and the
  * lists are not exported.
  */
 fun exportSettings()=JSONObject().put("save_history",saveHistory).put("save_cookies",saveCookies).put("save_passwords",savePasswords).put("save_forms",saveForms).put("save_downloads",saveDownloads).put("javascript",javascript).put("safe_browsing",safeBrowsing).put("block_third_party",blockThirdParty).put("anonymity_mode",anonymityMode)
 /**
  * Missing keys turn the save flags off and set the other flags to their getter defaults; each
  * assignment is a separate apply.
  */
 fun importSettings(o:JSONObject){saveHistory=o.optBoolean("save_history");saveCookies=o.optBoolean("save_cookies");savePasswords=o.optBoolean("save_passwords");saveForms=o.optBoolean("save_forms");saveDownloads=o.optBoolean("save_downloads");javascript=o.optBoolean("javascript",true);safeBrowsing=o.optBoolean("safe_browsing",true);blockThirdParty=o.optBoolean("block_third_party",true);anonymityMode=o.optBoolean("anonymity_mode",false)}
 /**
  * Any parse error, such as stored text that is not an array, yields an empty list.
  */
 private fun jsonList(k:String)=try{val a=JSONArray(p.getString(k,"[]"));MutableList(a.length()){a.getString(it)}}catch(e:Exception){mutableListOf()}
 private fun saveList(k:String,l:List<String>){val a=JSONArray();l.forEach{a.put(it)};p.edit().putString(k,a.toString()).apply()}
}
