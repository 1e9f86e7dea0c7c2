/*
 * Keeps one registration entry per first intent action, holding a context, receiver and filter, in
 * a process-wide singleton so receivers can be registered, re-registered and unregistered by that
 * action key. addRegisterReceiver() only stores an entry. startReceiver() or startAllReceiver()
 * actually register it with its context, and unRegisterReceiver() or removeRegisterReceiver() undo
 * that registration.
 */
package com.syrarel.tskapp.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RegisterReceiverManager
{
    /**
     * Created lazily by getReceiverManager(); every caller shares this instance and its map.
     */
    private static RegisterReceiverManager mSelf;

    private Map<String, RegisterReceiver> mReceiverMap = new HashMap<String, RegisterReceiver>();

    private RegisterReceiverManager()
    {}

    public static RegisterReceiverManager getReceiverManager()
    {
        if (mSelf == null)
        {
            mSelf = new RegisterReceiverManager();
        }
        return mSelf;
    }

    public void addRegisterReceiver(Context context, BroadcastReceiver receiver,
            IntentFilter filter)
    {
        // The filter must have at least one action. A later add whose first action matches an
        // existing key unregisters that entry and takes its place, so a recreated screen's
        // context replaces the destroyed one.
        if (mReceiverMap.containsKey(filter.getAction(0)))
        {
            unRegisterReceiver(filter.getAction(0));
        }
        mReceiverMap.put(filter.getAction(0), new RegisterReceiver(context, receiver, filter));

    }

    public BroadcastReceiver getReceiver(String key)
    {

        // Returns null for a key that was never added.
        RegisterReceiver rr = mReceiverMap.get(key);
        return rr != null ? rr.getmReceiver() : null;
    }

    public void startReceiver(String key)
    {
        // The key must have been added first. Each call registers the receiver again through the
        // stored context.
        RegisterReceiver rr = mReceiverMap.get(key);
        rr.getmContext().registerReceiver(rr.getmReceiver(), rr.getmFilter());
    }

    public void startAllReceiver()
    {
        Set<String> keys = mReceiverMap.keySet();
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            RegisterReceiver rr = mReceiverMap.get(key);
            rr.mContext.registerReceiver(rr.getmReceiver(), rr.getmFilter());
        }
    }

    /**
     * The entry stays in the map. Exceptions are swallowed, so unregistering a receiver that was
     * never started, or a key that was never added, does nothing.
     */
    public void unRegisterReceiver(String key)
    {
        RegisterReceiver rr = mReceiverMap.get(key);
        try
        {

            rr.getmContext().unregisterReceiver(rr.getmReceiver());
        }
        catch (Exception e)
        {}

    }

    /**
     * Unregisters every receiver and drops the entries, so no destroyed screen's context is kept.
     */
    public void removeRegisterReceiver()
    {
        for (Iterator<String> iterator = mReceiverMap.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            unRegisterReceiver(key);
        }
        mReceiverMap.clear();
    }

    /**
     * Holds the three values passed to registerReceiver, so a stored entry can be started later
     * and unregistered through the same context.
     */
    private class RegisterReceiver
    {
        private Context mContext;
        private BroadcastReceiver mReceiver;
        private IntentFilter mFilter;

        public RegisterReceiver(Context mContext, BroadcastReceiver mReceiver, IntentFilter filter)
        {
            this.mContext = mContext;
            this.mReceiver = mReceiver;
            mFilter = filter;
        }

        public Context getmContext()
        {
            return mContext;
        }

        public BroadcastReceiver getmReceiver()
        {
            return mReceiver;
        }

        public IntentFilter getmFilter()
        {
            return mFilter;
        }

    }
}
