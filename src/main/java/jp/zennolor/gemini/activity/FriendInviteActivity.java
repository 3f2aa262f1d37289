/*
 * Shows the user's Facebook friends in a searchable list and sends an app invite to a tapped
 * friend who is not yet registered. Friend pages arrive through the "fb_invite" broadcast, are
 * appended to friendData, sorted by name and copied into mTempList through the current search
 * filter. mTempList is what the adapter and the click handler index. Row photos load through a
 * five-thread pool into a soft-reference cache, with a weak map recording which URL each ImageView
 * should show. The three receivers are registered in onCreate and unregistered in onDestroy.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.FacebookUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.logic.GeminiApp;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendInviteActivity extends Activity {
    public static final String TAG = FriendInviteActivity.class
            .getSimpleName();
    private FacebookUtil       mFBUtil;
    private ListView           mList;
    private RelativeLayout     mInviteMoreBt;
    private CustomListAdapter  mAdapter;
    private EditText           mEdtSearch;
    // Friend list
    private GeminiAPIData.FacebookFriendListData friendData          = new GeminiAPIData.FacebookFriendListData();
    /**
     * The filtered, displayed subset of friendData.friends. Adapter positions are indexes into
     * this list.
     */
    private ArrayList<GeminiAPIData.FacebookFriendData> mTempList = new ArrayList<GeminiAPIData.FacebookFriendData>();
    private ExecutorService                       pool;
    /**
     * Maps URL to a soft reference, so the system may clear a cached drawable under memory
     * pressure and the URL is then fetched again.
     */
    private Map<String, SoftReference<Drawable>>   cache;
    private Drawable                              placeholder;
    /**
     * Weak keys let recycled or discarded row views drop out. Each value is the latest URL
     * requested for that view, which decides whether a finished fetch may still set its image.
     */
    private Map<ImageView, String>                imageViews = Collections
            .synchronizedMap(new WeakHashMap<ImageView, String>());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_friendinvite);
        // Each receiver gets only broadcasts from senders holding GeminiApp.BROADCAST_PERMISSION.
        // Login success starts loading, "fb_invite" carries a friend page, and "sns_post" carries
        // the invite result.
        registerReceiver(__snsLoginReceiver,
                new IntentFilter("sns_login_success"), GeminiApp.BROADCAST_PERMISSION, null);
        registerReceiver(__fbFriendReceiver,
                new IntentFilter("fb_invite"), GeminiApp.BROADCAST_PERMISSION, null);
        registerReceiver(__snsPostReceiver,
                new IntentFilter("sns_post"), GeminiApp.BROADCAST_PERMISSION, null);
        // Facebook
        mFBUtil = new FacebookUtil(this);
        // Image
        cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
        pool = Executors.newFixedThreadPool(5);
        initView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown stops new image jobs but lets queued ones finish. Their handlers then still
        // compare URLs before touching views.
        pool.shutdown();
        // Unregistering sits in a try so that a failure is only logged.
        try {
            unregisterReceiver(__snsPostReceiver);
            unregisterReceiver(__snsLoginReceiver);
            unregisterReceiver(__fbFriendReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        mEdtSearch = (EditText) findViewById(R.id.fb_friend_search);
        mEdtSearch.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Filtering runs on every keystroke against the full friendData list, not the
                // previous result.
                setFilteredList(s.toString());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        findViewById(R.id.fbfriend_close).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        
        // With a stored access token the first page is requested at once. Otherwise login runs,
        // and its success broadcast reaches __snsLoginReceiver, which makes the same request.
        if(Utils.loadParam(this, "access_token")!=null){
            loadFriendData();
        }else{
            mFBUtil.facebookLogin();
        }
        
        mList = (ListView) findViewById(R.id.fbfriend_list);
        View footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_fbfriend_footer, null, false);
        // The "more" footer fetches the next page using the cursor saved by the last response.
        mInviteMoreBt = (RelativeLayout) footerView.findViewById(R.id.friendinvite_more);
        mInviteMoreBt.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                loadFriendData();
            }
        });
        mList.addFooterView(footerView);
        mAdapter = new CustomListAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The footer row takes position mTempList.size(), so this check keeps footer taps
                // out of the list lookup.
                if (position < mTempList.size()) {
                    // Only friends not yet using the app can be invited
                    if(mTempList.get(position).registered!=1
                            && mTempList.get(position).id != null){
                        // A request goes out only for a friend with registered not equal to 1 and
                        // a non-null id. The result comes back as the "sns_post" broadcast.
                        Bundle params = new Bundle();
                        params.putString("message", "スマート家電と遊んで体験！");
                        params.putString("to", mTempList.get(position).id+"");
                        mFBUtil.fbRequest(params);
                    }
                }
            }
        });
    }

    /**
     * Keeps friends whose lowercased name contains the lowercased query. For example, "ta" keeps
     * "Taro" and "Kenta". An empty query keeps every friend, because every string contains "".
     */
    protected void setFilteredList(String s) {
        mTempList.clear();
        for (int i = 0; i < friendData.friends.size(); i++) {
            if (friendData.friends.get(i).name.toLowerCase().contains(
                    s.toLowerCase())) {
                mTempList.add(friendData.friends.get(i));
            }
        }
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Does nothing unless a next_page cursor exists and is not the text "null". It asks for 20
     * friends per page, and __fbFriendReceiver dismisses the loading dialog shown here.
     */
    private void loadFriendData() {
        if(friendData.next_page!=null && !"null".equals(friendData.next_page)){
            //show loading dialog
            Utils.getInstance().createLoadingDialog(this, null);
            GeminiAPI.geminiFacebookFriendData(GeminiApp.getMyData().token, Utils.loadParam(this, "access_token"),
                    20, friendData.next_page);
        }
    }
    
    // Load image functions
    // *********************************************************************
    public void setPlaceholder(Drawable drawable) {
        placeholder = drawable;
    }

    public Drawable getImageFromCache(String url) {
        // A cached entry whose soft reference was cleared returns null here, so the caller treats
        // it as a miss and refetches.
        return cache.containsKey(url) ? cache.get(url).get() : null;
    }

    /**
     * The Handler is built on the calling thread, which is the UI thread when called from getView,
     * so handleMessage runs there and can touch the view.
     */
    public void queueJob(final String url, final ImageView imageView) {
        /* Create handler in UI thread. */
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String tag = imageViews.get(imageView);
                // A recycled row may have been rebound to another URL since the job started. Only
                // a result matching the view's latest URL is applied, so stale photos never land
                // on the wrong row.
                if (tag != null && tag.equals(url)) {
                    if (msg.obj != null) {
                        imageView.setImageDrawable((Drawable) msg.obj);
                    } else {
                        // A failed fetch (null drawable) puts the placeholder back.
                        imageView.setImageDrawable(placeholder);
                    }
                }
            }
        };

        pool.submit(new Runnable() {
            @Override
            public void run() {
                final Drawable bmp = Utils.fetchImage(url);
                // Even a null result is cached. Its reference yields null, so a later lookup
                // misses and fetches again.
                cache.put(url, new SoftReference<Drawable>(bmp));
                Message message = Message.obtain();
                message.obj = bmp;

                handler.sendMessage(message);
            }
        });
    }

    public void loadBitmap(String url, ImageView imageView) {
        // Recording the URL first makes any earlier pending fetch for this recycled view obsolete.
        imageViews.put(imageView, url);
        Drawable drawable = getImageFromCache(url);

        // check in UI thread, so no concurrency issues
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(placeholder);
            queueJob(url, imageView);
        }
    }
    
    // Custom list adapter
    // **********************************************************************
    // **********************************************************************
    public class CustomListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public CustomListAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Sets the activity-wide placeholder once, when the adapter is created in initView.
            setPlaceholder(getResources().getDrawable(
                    R.drawable.roundedcorner));
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses convertView when given, so the photo lookup and URL tracking must overwrite
            // everything left from the previous row.
            if (v == null) {
                // Inflate the layout
                v = inflater.inflate(R.layout.list_item_fb_friends, null);
            }
            
            ImageView photo = (ImageView) v
                    .findViewById(R.id.list_item_fbfriend_image);
            ImageView using = (ImageView) v
                    .findViewById(R.id.list_item_fbfriend_using);
            TextView nickName = (TextView) v
                    .findViewById(R.id.list_item_fbfriend_name);
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the friend
            // already uses the app.
            if(mTempList.get(position).registered==1){
                using.setVisibility(View.VISIBLE);
            }else{
                using.setVisibility(View.INVISIBLE);
            }
            nickName.setTypeface(Utils.getInstance().getFont(true));
            nickName.setText(mTempList.get(position).name);
            photo.setTag(mTempList.get(position).picture);
            loadBitmap(mTempList.get(position).picture, photo);
            return v;
        }

        @Override
        public int getCount() {
            return mTempList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTempList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    // BroadcastReceiver
    // ***********************************************************
    // ***********************************************************
    BroadcastReceiver __snsPostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no extras the broadcast is ignored. A missing "sns_post_result" counts as
            // failure.
            if (intent.getExtras() != null) {
                boolean res = intent.getBooleanExtra(
                        "sns_post_result", false);
                if (res) {
                    Toast.makeText(
                            FriendInviteActivity.this,
                            getResources().getString(
                                    R.string.friend_invite_success),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(
                            FriendInviteActivity.this,
                            getResources().getString(
                                    R.string.friend_invite_failed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    
    BroadcastReceiver __snsLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFriendData();
        }
    };
    
    BroadcastReceiver __fbFriendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismiss loading dialog and check result
            Utils.getInstance().dismisLoadingDialog();
            String res = intent.getStringExtra("fb_invite");
            if (res != null) {
                if (res.equals("network_error")) {
                    Toast.makeText(
                            FriendInviteActivity.this,
                            getResources().getString(R.string.error_network),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // For Errors
                    if (res.contains("Data failure")) {
                        Toast.makeText(FriendInviteActivity.this, res,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // For Results
                            JSONObject json = new JSONObject(res);
                            // The cursor and the more button change only when the parsed page has
                            // a friends list. The button stays visible only for a cursor that is
                            // non-null, not "null" and not empty.
                            GeminiAPIData.FacebookFriendListData newData = GeminiJsonParser
                                    .parseFacebookFriendInfo(json);
                            if (newData.friends != null) {
                                friendData.next_page = newData.next_page;
                                if(friendData.next_page != null && 
                                        !"null".equals(friendData.next_page)&&
                                        !"".equals(friendData.next_page)){
                                    mInviteMoreBt.setVisibility(View.VISIBLE);
                                }else{
                                    mInviteMoreBt.setVisibility(View.GONE);
                                }
                                if(newData.friends.size()>0){
                                    friendData.friends.addAll(newData.friends);
                                }
                            }
                            // Sorting the whole accumulated list case-insensitively by name keeps
                            // newly appended pages in alphabetical order with earlier ones.
                            Collections.sort(friendData.friends, new Comparator<GeminiAPIData.FacebookFriendData>() {
                                @Override
                                public int compare(GeminiAPIData.FacebookFriendData lhs, GeminiAPIData.FacebookFriendData rhs) {
                                    return lhs.name.compareToIgnoreCase(rhs.name);
                                }
                            });
                            // Reapplying the current search text rebuilds mTempList from the new
                            // data, so the visible rows still match what the user typed.
                            setFilteredList(mEdtSearch.getText().toString());
                            mAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(FriendInviteActivity.this,
                                    getResources().getString(R.string.error_data),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };
}
