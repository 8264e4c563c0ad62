/*
 * Wraps the backend's ticket list and redeem calls. Each suspends and runs its blocking request on
 * the IO dispatcher. The list is parsed through a TypeToken to keep its element type, and
 * redeeming posts the code as a code field and ignores the JSON reply.
 */
package dssy

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenratix.dashen.entity.Ticket
import com.zenratix.dashen.network.BackendClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The signed-in user's tickets, and redeeming a code for VIP, through the backend. */
class TicketRepository(private val client: BackendClient) {
    suspend fun getTickets(): List<Ticket> = withContext(Dispatchers.IO) {
        client.get<List<Ticket>>("/api/tickets", object : TypeToken<List<Ticket>>() {}.type)
    }

    suspend fun redeem(code: String) {
        withContext(Dispatchers.IO) {
            client.post<JsonObject>("/api/tickets/redeem", mapOf("code" to code), JsonObject::class.java)
        }
    }
}
