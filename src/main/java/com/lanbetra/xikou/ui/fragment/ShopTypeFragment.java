/*
 * Builds a two-column category picker and reports selections to its hosting activity. The left
 * list shows the entries DE returns for id "0". The right list shows one synthetic top entry
 * followed by the entries for the selected left id. Both click handlers and the pro/next stepping
 * methods share the same selection fields and adapters. After each change they refresh both
 * adapters, and they call the listener when a final choice is made.
 */
package com.lanbetra.xikou.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.adapter.ShopTypeListAdapter;
import com.torbebex.mobile.de.DE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lint suppression allows the two-argument constructor below, since lint otherwise flags
 * fragments that have non-default constructors.
 */
@SuppressLint("ValidFragment")
public class ShopTypeFragment extends BaseFragment {

    // 左侧列表数据源
    private List<HashMap<String, String>> mList = new ArrayList<>();

    // 右侧列表数据源
    private List<HashMap<String, String>> mChildeList = new ArrayList<>();

    private ListView listView;
    private ListView childListView;

    private ShopTypeListAdapter adapter;
    private ShopTypeListAdapter childAdapter;

    private onShopTypeChoosedListener onChoosedListener;

    /**
     * These hold the confirmed left and right selections. The right-list click handler and the
     * no-children branches change them, so merely browsing a left row leaves them untouched.
     */
    private String curOldSuperID = "";
    private String curOldChildID = "";

    /**
     * This is the left id currently displayed. It starts empty, so the first tap on any row with a
     * non-empty classId is never treated as a repeat.
     */
    private String curNewSuperID = "";

    /**
     * This is the position in mList that pro() and next() step from. Only left-list clicks and the
     * stepping methods update it.
     */
    private int index = 0;

    public ShopTypeFragment() {
    }

    public ShopTypeFragment(String curSuperID, String curChildID) {
        this.curOldSuperID = curSuperID;
        this.curOldChildID = curChildID;
    }

    /**
     * If the activity does not implement onShopTypeChoosedListener, the cast fails and the
     * listener stays null. Every callback site checks for null, so selections then only update the
     * lists.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            onChoosedListener = (onShopTypeChoosedListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void creatFragmentUI() {
        Log.d("\u51fa\u51fa\u51fa", "\u8349\u8349\u54e6\u554a\u8349\u8349");

        // The root view is emptied and the layout is re-inflated on each call, so repeated calls
        // rebuild the lists instead of stacking duplicate views.
        if (getView() != null) {
            ((ViewGroup) this.getView()).removeAllViews();
            ((ViewGroup) this.getView()).addView(inflater.inflate(R.layout.fragment_shoptype_listview, null));

            // The views are looked up through the activity, so the inflated layout must already be
            // attached to the activity's hierarchy.
            listView = (ListView) getActivity().findViewById(R.id.fragment_shoptype_listview);
            adapter = new ShopTypeListAdapter(getActivity());
            adapter.choosedItem = curOldSuperID;
            this.mList.clear();
            HashMap<String, String> modelMap = null;

            if (DE.getChildrensFromClassId("0") != null) {
                for (Object obj : DE.getChildrensFromClassId("0")) {
                    modelMap = (HashMap<String, String>) obj;
                    mList.add(modelMap);
                }
            }
            adapter.setList(this.mList);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            childListView = (ListView) getActivity().findViewById(R.id.fragment_shoptype_child_listview);
            childAdapter = new ShopTypeListAdapter(getActivity());
            childAdapter.isSuperList = false;
            childAdapter.choosedItem = curOldChildID;
            HashMap<String, String> childMap = null;
            this.mChildeList.clear();
            // The synthetic top entry always sits at position 0, ahead of the children of
            // curOldSuperID.
            this.mChildeList.add(getTopChildType(curOldSuperID));

            if (DE.getChildrensFromClassId(curOldSuperID) != null) {
                for (Object obj : DE.getChildrensFromClassId(curOldSuperID)) {
                    childMap = (HashMap<String, String>) obj;
                    mChildeList.add(childMap);
                }
            }
            childAdapter.setList(this.mChildeList);
            childListView.setAdapter(childAdapter);
            childAdapter.notifyDataSetChanged();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    HashMap<String, String> map = mList.get(position);
                    index = position;
                    String clickId = map.get("classId");

                    // Tapping the left row that is already displayed returns at once, so the right
                    // list is not rebuilt.
                    if (curNewSuperID.equals(clickId)) {//when the curSuperID equal oldID
                        // do nothing
                        return;
                    }

                    // A row with no children is itself the final choice. The right list shrinks to
                    // just its top entry, and that entry is reported to the listener immediately.
                    if (DE.getChildrensFromClassId(map.get("classId")) == null
                            || DE.getChildrensFromClassId(map.get("classId")).size() == 0) {
                        curNewSuperID = clickId;
                        curOldSuperID = clickId;
                        adapter.choosedItem = clickId;
                        childAdapter.choosedItem = curOldChildID = "-1";
                        mChildeList.clear();
                        mChildeList.add(getTopChildType(curOldSuperID));
                        childAdapter.setList(mChildeList);

                        if (onChoosedListener != null) {
                            onChoosedListener.onOrgChoosedResponse(mChildeList.get(0));
                        }
                        childAdapter.notifyDataSetChanged();
                        adapter.notifyDataSetChanged();
                    } else {
                        curNewSuperID = clickId;
                        adapter.choosedItem = clickId;
                        mChildeList.clear();
                        mChildeList.add(getTopChildType(clickId));
                        for (Object obj : DE.getChildrensFromClassId(clickId)) {
                            HashMap<String, String> data = (HashMap<String, String>) obj;
                            mChildeList.add(data);
                        }
                        childAdapter.setList(mChildeList);
                        childAdapter.notifyDataSetChanged();
                        childAdapter.notifyDataSetInvalidated();
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

                    HashMap<String, String> map = mChildeList.get(position);
                    String clickId = map.get("classId");
                    String parentID = map.get("parentId");
                    // The clicked row's parentId becomes the confirmed left id. For the top entry,
                    // parentId equals classId, so picking it confirms the left id alone.
                    adapter.choosedItem = curOldSuperID = curNewSuperID = parentID;
                    childAdapter.choosedItem = curOldChildID = clickId;

                    if (onChoosedListener != null) {
                        onChoosedListener.onOrgChoosedResponse(mChildeList.get(position));
                    }
                    childAdapter.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                }

            });
        }
    }

    /**
     * This steps to the previous left row and does nothing at position 0.
     */
    public void pro() {
        if (index > 0) {
            index--;
            doChange();
        }
    }

    /**
     * This bounds the step to the last row. For example, with 5 rows and an index of 4, the check
     * 4 < 4 fails and nothing happens.
     */
    public void next() {
        if (index < mList.size() - 1) {
            index++;
            doChange();
        }
    }

    /**
     * This mirrors the left-list click logic for the row at index. When the row has children, it
     * also auto-selects the top entry and confirms it, unlike a tap.
     */
    private void doChange() {
        HashMap<String, String> map = mList.get(index);
        String clickId = map.get("classId");
        if (curNewSuperID.equals(clickId)) {//when the curSuperID equal oldID
            // do nothing
            return;
        }
        if (DE.getChildrensFromClassId(map.get("classId")) == null
                || DE.getChildrensFromClassId(map.get("classId")).size() == 0) {
            curOldSuperID = curNewSuperID = clickId;
            adapter.choosedItem = clickId;
            childAdapter.choosedItem = curOldChildID = "-1";
            mChildeList.clear();
            mChildeList.add(getTopChildType(curOldSuperID));
            childAdapter.setList(mChildeList);

            if (onChoosedListener != null) {
                onChoosedListener.onOrgChoosedResponse(mChildeList.get(0));
            }
            childAdapter.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
        } else {
            curNewSuperID = clickId;
            adapter.choosedItem = clickId;
            mChildeList.clear();
            mChildeList.add(getTopChildType(clickId));
            for (Object obj : DE.getChildrensFromClassId(clickId)) {
                HashMap<String, String> data = (HashMap<String, String>) obj;
                mChildeList.add(data);
            }
            childAdapter.setList(mChildeList);

            // Position 0 is the synthetic entry, so its parentId and classId both equal the new
            // left id.
            HashMap<String, String> curMap = mChildeList.get(0);
            clickId = curMap.get("classId");
            String parentID = curMap.get("parentId");
            adapter.choosedItem = curOldSuperID = curNewSuperID = parentID;
            childAdapter.choosedItem = curOldChildID = clickId;

            if (onChoosedListener != null) {
                // This passes the stepped-to left row's className along with the top entry, so the
                // listener can show which left row was reached.
                onChoosedListener.onOrgChoosedResponseChange(mChildeList.get(0), map.get("className"));
            }
            childAdapter.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This creates the right list's "all of this category" row. For example, getTopChildType("12")
     * produces parentId "12" and classId "12", so selecting it resolves to category 12 itself.
     */
    public HashMap<String, String> getTopChildType(String clickId) {
        HashMap<String, String> map = new HashMap<>();
        map.put("className", "\u5168\u90e8\u5206\u7c7b");
        map.put("parentId", clickId);
        map.put("classId", clickId);
        return map;
    }

    @Override
    public void onResume() {
        Log.d("", "----onresune----");
        super.onResume();
    }

    public void initTwoListview() {

    }

    /**
     * The hosting activity must implement this interface to receive selections. A tap or a
     * childless left row triggers the first method, and stepping into a left row with children
     * triggers the second.
     */
    public interface onShopTypeChoosedListener {
        public void onOrgChoosedResponse(Map<String, String> childList);

        public void onOrgChoosedResponseChange(Map<String, String> childList, String superName);
    }

}
