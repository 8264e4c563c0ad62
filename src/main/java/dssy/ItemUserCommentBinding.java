/*
 * Gives one comment row's nickname and content texts, each found by id once. inflate makes a
 * detached row and hands it to bind.
 */
package dssy;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zenratix.dashen.R;

/** View binding of res/layout/item_user_comment.xml. */
public final class ItemUserCommentBinding {

	public final LinearLayout root;
	public final TextView tvNickname;
	public final TextView tvContent;

	private ItemUserCommentBinding(final View view) {
		root = (LinearLayout) view;
		// If the layout lacks either id, that field is left null instead of failing here.
		tvNickname = view.findViewById(R.id.tv_nickname);
		tvContent = view.findViewById(R.id.tv_content);
	}

	public static ItemUserCommentBinding inflate(final LayoutInflater inflater) {
		return bind(inflater.inflate(R.layout.item_user_comment, null, false));
	}

	public static ItemUserCommentBinding bind(final View view) {
		return new ItemUserCommentBinding(view);
	}
}
