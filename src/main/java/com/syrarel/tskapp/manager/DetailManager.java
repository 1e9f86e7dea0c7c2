package com.syrarel.tskapp.manager;

import android.content.Context;

import com.syrarel.tskapp.model.WorkDetail;
import com.syrarel.tskapp.util.URLConnectionUtil;
import com.syrarel.tskapp.util.WebURLConstans;

import org.afinal.simplecache.ACache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The spoken homework details, kept in the cache.
 */
public class DetailManager {

	private static final String KYWORK_CACHE_KEY = "kywork";

	private Context mContext;
	private ArrayList<WorkDetail> mDetails;

	@SuppressWarnings("unchecked")
	public DetailManager(Context context) {
		mContext = context;
		mDetails = (ArrayList<WorkDetail>) ACache.get(mContext).getAsObject(KYWORK_CACHE_KEY);
		if (mDetails == null) {
			mDetails = new ArrayList<WorkDetail>();
		}
	}

	/**
	 * The detail at index, or null when there is none.
	 */
	public WorkDetail getDetail(int index) {
		return index >= 0 && index < mDetails.size() ? mDetails.get(index) : null;
	}

	/**
	 * Saves the detail, adding it when it is new.
	 */
	public synchronized void savekywork(WorkDetail detail) {
		if (!mDetails.contains(detail)) {
			mDetails.add(detail);
		}
		ACache.get(mContext).put(KYWORK_CACHE_KEY, mDetails);
	}

	/**
	 * Reads the class's homework list from the server (blocking) into the details, in the list's
	 * order, so that a list position is the index SubmitWorkActivity takes. A homework already
	 * known keeps its detail and submitted works. On failure the details stay as they are.
	 */
	public synchronized ArrayList<WorkDetail> loadDetails(int classID, String userID) {
		String json = URLConnectionUtil.doGet(String.format(WebURLConstans.HomeWorkConstsKey.HOMEWORK_LIST_REQUEST_URL,
				classID, userID));
		if (json == null) {
			return mDetails;
		}
		ArrayList<WorkDetail> details = new ArrayList<WorkDetail>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				WorkDetail detail = new WorkDetail(obj.getString("homeworkID"), obj.getString("title"));
				for (WorkDetail known : mDetails) {
					if (known.getId().equals(detail.getId())) {
						detail = known;
					}
				}
				details.add(detail);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return mDetails;
		}
		mDetails = details;
		ACache.get(mContext).put(KYWORK_CACHE_KEY, mDetails);
		return mDetails;
	}
}
