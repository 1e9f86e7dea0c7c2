/*
 * Tracks active PackageManager instances in a HashMap keyed by the id of each manager's current
 * StoreCourse, so callers can look up, check or list the manager for a course; PackageManager
 * removes its own entry on download failure or parse success.
 */
package com.syrarel.tskapp.manager;

import android.content.Context;

import com.syrarel.tskapp.model.StoreCourse;

import java.util.ArrayList;
import java.util.HashMap;

public class PackageManagerPool {

	private HashMap<String, PackageManager> mPackageManagersMap;
	
	public PackageManagerPool(Context context) {
		 
		mPackageManagersMap = new HashMap<String, PackageManager>();
	}

	public void addPackageManager(PackageManager packageManager) {
		
		// The manager must already hold a course, so add it after requestPackage; a second manager
		// for the same id replaces the first.
		mPackageManagersMap.put(packageManager.getStoreCourse().getId(), packageManager);
	}
	
	public void removePackageManager(StoreCourse storeCourse) {
		
		mPackageManagersMap.remove(storeCourse.getId());
	}
	
	public boolean hasPackageManager(StoreCourse storeCourse) {
		
		return mPackageManagersMap.containsKey(storeCourse.getId());
	}
	
	public PackageManager getPackageManager(StoreCourse storeCourse) {
		
		return mPackageManagersMap.get(storeCourse.getId());
	}
	
	public ArrayList<PackageManager> getPackageManagers() {
		
		// Returns a copy, so changing it does not change the pool.
		return new ArrayList<PackageManager>(mPackageManagersMap.values());
	}
}
