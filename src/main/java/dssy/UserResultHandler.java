package dssy;

import com.zenratix.dashen.entity.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands each user reply to the redeem screen's callback. */
public final class UserResultHandler implements Function1<User, Unit> {
	private final RedeemVipUserCallback callback;

	public UserResultHandler(final RedeemVipUserCallback callback) {
		this.callback = callback;
	}

	@Override
	public Unit invoke(final User user) {
		callback.onUser(user);
		return Unit.INSTANCE;
	}
}
