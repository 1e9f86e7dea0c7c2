package com.syrarel.tskapp.manager;

import android.content.Context;

import com.syrarel.tskapp.model.WorkDetail;

import org.afinal.simplecache.ACache;

import java.util.ArrayList;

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
}
