package dssy;

import android.content.Context;

import java.util.List;


/** The share-for-VIP screens (ShareForVip, ShareMaterial) as their view model's results reach them. */
public interface ShareForVipView {
	void onShareMaterials(List shareMaterials);

	void onShareHistories(List shareHistories);

	void showError(Throwable why);

	void showToast(String msg);

	void showMessage(CharSequence msg);

	void showDialog(String msg, DialogCallback block);

	void dismissLoading();

	Context getContext();
}
