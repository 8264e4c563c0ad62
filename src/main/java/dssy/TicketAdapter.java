/*
 * Binds tickets to rows and shares an available ticket's benefits and gift code as a text message
 * to a WeChat chat. Binding sets each row's button from the ticket status. Only an available
 * ticket gets a click listener, and it calls share with the IWXAPI passed in at construction. The
 * public tickets list starts empty.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zenratix.dashen.R;
import com.zenratix.dashen.entity.Ticket;

import java.util.Collections;
import java.util.List;

/** The user's tickets; an unused one's code can be shared to a WeChat friend. */
public final class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.VH> {
	private final IWXAPI wxApi;
	public List<Ticket> tickets = Collections.emptyList();

	public TicketAdapter(final IWXAPI wxApi) {
		this.wxApi = wxApi;
	}

	public static final class VH extends RecyclerView.ViewHolder {
		public final ItemTicketBinding binding;

		VH(final ItemTicketBinding binding) {
			super(binding.root);
			this.binding = binding;
		}
	}

	@Override
	public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new VH(ItemTicketBinding.bind(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ticket, parent, false)));
	}

	@Override
	public int getItemCount() {
		return tickets.size();
	}

	@Override
	public void onBindViewHolder(final VH holder, final int position) {
		final Ticket ticket = tickets.get(position);
		final ItemTicketBinding binding = holder.binding;
		binding.tvBenefits.setText(ticket.getBenefits());
		binding.tvGiftCode.setText(ticket.getGiftCode());
		// The expiry time is passed to the ticket_expire string as its format argument.
		binding.tvExpireTime.setText(binding.root.getContext().getString(R.string.ticket_expire, ticket.getExpireTime()));
		final boolean available = ticket.getStatus() == Ticket.STATUS_AVAILABLE;
		// Any status other than available or used is labelled expired.
		binding.btnShare.setText(available ? R.string.ticket_share
				: ticket.getStatus() == Ticket.STATUS_USED ? R.string.ticket_used : R.string.ticket_expired);
		binding.btnShare.setEnabled(available);
		// Holders are reused, so the listener is cleared for other statuses. Otherwise a row once
		// bound to an available ticket would keep sharing that old ticket.
		binding.btnShare.setOnClickListener(available ? v -> share(ticket) : null);
	}

	private void share(final Ticket ticket) {
		// The message text and its description are both the benefits and gift code joined by a
		// space.
		final WXTextObject text = new WXTextObject(ticket.getBenefits() + " " + ticket.getGiftCode());
		final WXMediaMessage message = new WXMediaMessage(text);
		message.description = text.text;
		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction tag is the prefix ticket followed by the current time in milliseconds.
		req.transaction = "ticket" + System.currentTimeMillis();
		req.message = message;
		// WXSceneSession sends the message to a single chat, not to moments or favourites.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		wxApi.sendReq(req);
	}
}
