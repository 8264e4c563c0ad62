package dssy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tencent.mmkv.MMKV
import com.zenratix.dashen.entity.LoginRequest
import com.zenratix.dashen.entity.User
import com.zenratix.dashen.network.ApiError
import com.zenratix.dashen.network.BackendClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Screens that count down after an SMS code is sent. */
interface CountdownCallback {
    fun startCountdown()
}

/**
 * A result for the screen that waits for it: an observer gets only the values set after it began
 * observing, each once, so a new screen starts without an earlier one's result.
 */
class ResultLiveData<T> : MutableLiveData<T>() {
    private var sent = 0

    override fun setValue(value: T?) {
        sent++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        var seen = sent
        super.observe(owner, Observer { if (seen != sent) { seen = sent; observer.onChanged(it) } })
    }
}

/**
 * The login state: the signed-in user (null: nobody), its token (kept in the "USER" store, so a
 * later start is still signed in), and the backend calls that change it.
 */
class UserViewModel(private val client: BackendClient) : ViewModel() {
    /** The current user; null when nobody is signed in. */
    @JvmField
    val userInfoLiveData = MutableLiveData<User?>(null)

    /** Each user reply of [loadUserInfo], as it comes. */
    @JvmField
    val userEvent = MutableLiveData<User>()

    @JvmField
    val loginResult = ResultLiveData<User>()

    @JvmField
    val loginError = ResultLiveData<Throwable>()

    /** true once a code is sent, false when sending failed. */
    @JvmField
    val smsCodeResult = ResultLiveData<Boolean>()

    /** null when the phone is bound, else the error. */
    @JvmField
    val bindResult = ResultLiveData<Throwable?>()

    /** "phone" or "wechat": stored as the last login way once the login succeeds. */
    @JvmField
    var loginWay: String? = null

    private val store get() = MMKV.mmkvWithID(USER_STORE)

    init {
        if (!store.decodeString(TOKEN).isNullOrEmpty()) loadUserInfo()
    }

    fun isLoggedIn(): Boolean = userInfoLiveData.value != null

    fun isVip(): Boolean = (userInfoLiveData.value?.vipExpireTime ?: 0) > System.currentTimeMillis()

    /** Reloads the signed-in user; a rejected token signs out. */
    fun loadUserInfo() {
        viewModelScope.launch { refreshUserInfo() }
    }

    /** [loadUserInfo], waited for. */
    suspend fun refreshUserInfo() {
        try {
            val user = withContext(Dispatchers.IO) { client.getUserInfo() }
            userInfoLiveData.value = user
            userEvent.value = user
        } catch (e: ApiError) {
            if (e.statusCode == 401) logOut()
        } catch (e: java.io.IOException) {
            // offline: the user stays as it was
        }
    }

    fun sendCode(phone: String, callback: CountdownCallback?) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { client.sendSmsCode(phone) }
                smsCodeResult.value = true
                callback?.startCountdown()
            } catch (e: java.io.IOException) {
                smsCodeResult.value = false
                loginError.value = e
            }
        }
    }

    suspend fun phoneSignIn(phone: String, smsCode: String) = signIn {
        val identifier = client.verifySmsCode(phone, smsCode)
        client.login(LoginRequest("phone", identifier, null, null))
    }

    suspend fun wechatSignIn(code: String) = signIn {
        client.login(LoginRequest("wechat", code, null, null))
    }

    private suspend fun signIn(login: () -> User) {
        try {
            val user = withContext(Dispatchers.IO) { login() }
            store.encode(TOKEN, user.token)
            MMKV.mmkvWithID("MARK").encode("LAST_LOGIN_WAY", loginWay)
            userInfoLiveData.value = user
            loginResult.value = user
        } catch (e: java.io.IOException) {
            loginError.value = e
        }
    }

    fun bindPhone(phone: String, smsCode: String) {
        viewModelScope.launch {
            try {
                userInfoLiveData.value = withContext(Dispatchers.IO) { client.bindPhone(phone, smsCode) }
                bindResult.value = null
            } catch (e: java.io.IOException) {
                bindResult.value = e
            }
        }
    }

    fun logOut() {
        store.removeValueForKey(TOKEN)
        userInfoLiveData.value = null
    }

    /** Deletes the account on the backend, then signs out and runs [onDone]; [onError] gets a failure. */
    fun logOff(onDone: () -> Unit, onError: (Throwable) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { client.logOff() }
                logOut()
                onDone()
            } catch (e: java.io.IOException) {
                onError(e)
            }
        }
    }

    companion object {
        const val USER_STORE = "USER"
        const val TOKEN = "TOKEN"

        /** The signed-in user's token as stored; null when nobody is signed in. */
        @JvmStatic
        fun storedToken(): String? = MMKV.mmkvWithID(USER_STORE).decodeString(TOKEN)
    }
}
