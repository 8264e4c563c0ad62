package dssy

import android.app.Application
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mmkv.MMKV
import com.zenratix.dashen.R
import com.zenratix.dashen.dl.`WXApiModule$wxApi$1`
import com.zenratix.dashen.network.BackendClient
import expo.modules.wechat.WechatCallbackBus

/** Hands out one value, made on the first [get]. */
fun interface Provider<T> {
    fun get(): T
}

private fun <T> single(create: () -> T): Provider<T> {
    val value by lazy(create)
    return Provider { value }
}

/**
 * The application component, created where the app starts (MainApplication.onCreate, through
 * [AppInjector]): its providers hand out what the native screens ask for.
 */
class AppComponent(@JvmField val application: Application) {
    init {
        MMKV.initialize(application)
    }

    /** The backend's base URL: the system property [BACKEND_URL] when set, else R.string.backend_url. */
    @JvmField
    val backendClient = BackendClient(
        { System.getProperty(BACKEND_URL) ?: application.getString(R.string.backend_url) },
        UserViewModel::storedToken
    )

    @JvmField
    val configRepositoryProvider = single { ConfigRepository(backendClient) }

    @JvmField
    val appConfigViewModelProvider = single { AppConfigViewModel(configRepositoryProvider.get()) }

    @JvmField
    val userViewModelProvider = single { UserViewModel(backendClient) }

    @JvmField
    val splashRepositoryProvider = single { SplashRepository(appConfigViewModelProvider.get()) }

    /** WeChat's API, registered under the app id, and again whenever WeChat asks (its refresh broadcast). */
    @JvmField
    val wxApiProvider = single {
        val api: IWXAPI = WXAPIFactory.createWXAPI(application, WECHAT_APP_ID, true)
        api.registerApp(WECHAT_APP_ID)
        // WXEntryActivity and WXPayEntryActivity hand WeChat's replies to the bus through this api
        WechatCallbackBus.setApi(api)
        ContextCompat.registerReceiver(
            application, `WXApiModule$wxApi$1`(api), IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP),
            ContextCompat.RECEIVER_EXPORTED
        )
        api
    }

    @JvmField
    val vipRepositoryProvider = single { VipRepository(backendClient) }

    @JvmField
    val ticketRepositoryProvider = single { TicketRepository(backendClient) }

    @JvmField
    val shareForVipRepositoryProvider = single { ShareForVipRepository(backendClient) }

    @JvmField
    val giftForVipApiProvider = single { GiftForVipApi(backendClient) }

    @JvmField
    val mediaCacheProvider = single { MediaCache(application) }

    @JvmField
    val imageEraseRepositoryProvider = single { ImageEraseRepository(backendClient) }

    @JvmField
    val resourceExtractRepositoryProvider = single { ResourceExtractRepository(backendClient) }

    /** The native screens' downloads (DownloadList, ResourceExtract's saves). */
    @JvmField
    val mediaDownloadServiceProvider = single<MediaDownloadService> { MediaDownloadServiceImpl(application) }

    companion object {
        const val BACKEND_URL = "backend.url"
        const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
    }
}

/** Holds the application component for every screen. */
object AppInjector {
    @JvmStatic
    lateinit var component: AppComponent
}
