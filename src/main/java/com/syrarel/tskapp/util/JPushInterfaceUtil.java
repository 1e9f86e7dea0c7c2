package com.syrarel.tskapp.util;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.syrarel.tskapp.TskApplication;
import com.syrarel.tskapp.manager.AccountManager;
import com.syrarel.tskapp.manager.ManagerFactory;
import com.syrarel.tskapp.model.UserInfo;

import java.util.Set;

/**
 * Turns one push tag on or off: the tag is added to or removed from the user's tags, the user is
 * saved (reconnects re-apply these tags), and the whole set is sent to the push service.
 */
public class JPushInterfaceUtil {

	public static void openNotificationForTag(String tag) {
		setTag(tag, true);
	}

	public static void closeNotificationForTag(String tag) {
		setTag(tag, false);
	}

	private static void setTag(String tag, boolean open) {
		AccountManager am = ManagerFactory.managerFactory().accountManager();
		UserInfo user = am.getUser();
		if (user == null) {
			return;
		}
		if (open) {
			user.getPushTags().add(tag);
		} else {
			user.getPushTags().remove(tag);
		}
		am.updateUser();
		JPushInterface.setAliasAndTags(TskApplication.getInstance(), user.getUserID(), user.getPushTags(),
				new TagAliasCallback() {

					@Override
					public void gotResult(int responseCode, String alias, Set<String> tags) {
						// A failure sets the flag false, so the next connection sets the tags again.
						TskApplication.mSetPushtagsSuccess = responseCode == 0;
						if (responseCode != 0) {
							LogUtil.err("推送标签设置失败：" + responseCode);
						}
					}
				});
	}
}
