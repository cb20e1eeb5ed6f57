/*
 * Adds TabHost tabs whose content is a blank zero-size View from one shared factory, and keeps
 * each tab's tag with its Bundle in mTabs. Calls to addTab must come before clear, which drops the
 * factory and the map and empties the TabHost; after clear, addTab throws NullPointerException at
 * mTabs.put.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

public class JustTabManager {

    private Context mContext;
    private TabHost mTabHost;
    private int mContainerId;
    private HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
    private TabInfo mLastTab;
    private DummyTabFactory factory;
    class TabInfo {
        private String tag;
        private Bundle args;

        TabInfo(String _tag, Bundle _args) {
            tag = _tag;
            args = _args;
        }

    }

    /**
     * Returns a new empty View with minimum width and height 0 for every tag, so the TabHost
     * content area itself draws nothing.
     */
    class DummyTabFactory implements TabHost.TabContentFactory {
        private Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }
        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    public JustTabManager(Context context, TabHost tabHost, int containerId) {
        mContext = context;
        mTabHost = tabHost;
        mContainerId = containerId;
        factory = new DummyTabFactory(mContext);
    }
    
    public void addTab( TabHost.TabSpec tabSpec, Bundle args) {
        // Attach a Tab view factory to the spec
        tabSpec.setContent(factory);
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, args);
        // mTabs holds one entry per tag, so adding the same tag again replaces its stored args.
        mTabs.put(tag, info);
        mTabHost.addTab(tabSpec);
    }

    public void clear() {
        factory = null;
        if (mLastTab != null) {
            mLastTab = null;
        }
        if (mTabHost != null) {
            mTabHost.clearAllTabs();
        }
        mTabs = null;
    }

    /**
     * The tag is read straight from the TabHost, not from mTabs.
     */
    public String getTab() {
        return mTabHost.getCurrentTabTag();
    }
}
