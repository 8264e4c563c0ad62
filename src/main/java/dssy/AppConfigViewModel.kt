package dssy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.zenratix.dashen.entity.AppConfig
import com.zenratix.dashen.network.BackendClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/** Screens told of each config the backend serves. */
interface AppConfigListener {
    fun onAppConfigReceived(appConfig: AppConfig)
}

/** Reads the app's config from the backend; keeps the last one it got. */
class ConfigRepository(private val client: BackendClient) {
    @Volatile
    var values: JsonObject = JsonObject()
        private set

    fun loadConfig(): AppConfig {
        val json = client.getConfig()
        values = json
        return client.gson.fromJson(json, AppConfig::class.java)
    }
}

/** The config the backend serves, with AppConfig's defaults until it arrives. */
class AppConfigViewModel(private val repository: ConfigRepository) : ViewModel() {
    @JvmField
    val appConfig = MutableLiveData(AppConfig())

    fun observe(owner: LifecycleOwner, listener: AppConfigListener) {
        appConfig.observe(owner) { listener.onAppConfigReceived(it) }
    }

    fun loadConfig() {
        viewModelScope.launch {
            try {
                appConfig.value = withContext(Dispatchers.IO) { repository.loadConfig() }
            } catch (e: IOException) {
                // the defaults stay
            }
        }
    }

    /** A value of the last config reply by its key (e.g. "key_pu"), null before one came. */
    fun configValue(key: String): String? = repository.values.get(key)?.takeIf { it.isJsonPrimitive }?.asString
}
