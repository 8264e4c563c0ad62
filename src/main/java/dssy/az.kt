package dssy

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** JSON text kept in the download tables: a list of entries, a header map. */
object az {
    private val gson = Gson()

    /** The entries of [json], null when it holds none. */
    @JvmStatic
    fun <T> a(type: Class<T>, json: String?): MutableList<T>? =
        if (json.isNullOrEmpty()) null
        else gson.fromJson(json, TypeToken.getParameterized(MutableList::class.java, type).type)

    /** The header map of [json]; empty for null or blank text. */
    @JvmStatic
    fun b(json: String?): MutableMap<String, String> =
        if (json.isNullOrBlank()) HashMap()
        else gson.fromJson(json, object : TypeToken<HashMap<String, String>>() {}.type)
}
