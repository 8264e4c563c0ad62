/*
 * Runs the VIP screen's three backend calls on Dispatchers.IO, so callers may suspend from the
 * main thread. The comments need a TypeToken because a List's element type is erased at runtime.
 * An order is created by posting productId and payMethod as a map, and its status is fetched with
 * a GET that carries the orderId in the query string.
 */
package dssy

import com.google.gson.reflect.TypeToken
import com.zenratix.dashen.entity.UserComment
import com.zenratix.dashen.entity.VipOrder
import com.zenratix.dashen.entity.VipOrderStatus
import com.zenratix.dashen.network.BackendClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** VIP through the backend: the users' comments, creating an order and asking whether it is paid. */
class VipRepository(private val client: BackendClient) {
    suspend fun getUserComments(): List<UserComment> = withContext(Dispatchers.IO) {
        client.get<List<UserComment>>("/api/vip/comments", object : TypeToken<List<UserComment>>() {}.type)
    }

    suspend fun createOrder(productId: String, payMethod: String): VipOrder = withContext(Dispatchers.IO) {
        client.post<VipOrder>("/api/vip/orders", mapOf("productId" to productId, "payMethod" to payMethod), VipOrder::class.java)
    }

    suspend fun queryOrder(orderId: String): VipOrderStatus = withContext(Dispatchers.IO) {
        client.get<VipOrderStatus>("/api/vip/order?orderId=$orderId", VipOrderStatus::class.java)
    }
}
