/*
 * Runs a four-page nickname and icon setup flow inside a ViewFlipper, with mCurrentLayoutState (1
 * to 4) naming the shown page and switchLayoutState moving between pages. The chosen nickname and
 * icon id are kept in fields. Leaving page 3 sends either a profile edit, when a token and user_id
 * are already saved, or a new registration through GeminiAPI. The reply arrives as a broadcast,
 * and a receiver uses it to move to page 4. When a Facebook or Twitter id is saved, an AsyncTask
 * downloads that account's picture for the first icon slot.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.CommonData;
import jp.zennolor.gemini.common.FacebookUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.logic.GeminiApp;

import org.json.JSONException;
import org.json.JSONObject;

public class NicknameActivity extends Activity implements View.OnClickListener{
    
    public static final String TAG = NicknameActivity.class.getSimpleName();
    
    private EditText mEdtNickName;
    private ImageView mAvaImage;
    private ViewFlipper mFlipper;
    private ImageButton mNextBt;
    private ImageButton mBackBt;
    /**
     * Page number from 1 to 4. It starts at 1 in initView. Back and Next step it by one, and only
     * the broadcast receivers step it from 3 to 4.
     */
    private int mCurrentLayoutState;
    /**
     * Both account ids default to the empty string rather than null. When no SNS account is saved,
     * registration sends empty strings for them.
     */
    private String mFBAcc = "";
    private String mTWAcc = "";
    
    /**
     * Picture URL resolved by ImageDownloadTask. It stays null until the download resolves and is
     * passed as is to the edit or register call.
     */
    private String mIconUrl = null;
    
    /**
     * Downloaded SNS picture. It is written on the background thread and read in onPostExecute and
     * in selectImage for index 0.
     */
    private Drawable mSNSIcon = null;
    
    /**
     * Slot 0 is the SNS picture and slots 1 to 8 are the stock icons. Icon ids 3 to 10 map to slot
     * id minus 2.
     */
    private ImageView[] mImageButtonList = new ImageView[9];
    
    /**
     * Icon id sent to the server: -1 means nothing is chosen, 1 is the Facebook picture, 2 is the
     * Twitter picture, and 3 to 10 are stock icons.
     */
    private int selectedIconId = -1;

    protected Context self = this;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
                
        setContentView(R.layout.act_nickname);
        // initView must run before fetchData, which writes into the views and the icon array it
        // fills.
        initView();
        
        fetchData();
        
        // Both receivers require GeminiApp.BROADCAST_PERMISSION from the sender. They stay
        // registered until onDestroy.
        this.registerReceiver(registerResultReceiver, new IntentFilter("user_register"), GeminiApp.BROADCAST_PERMISSION, null);
        this.registerReceiver(profileEditReceiver, new IntentFilter("profile_edit"), GeminiApp.BROADCAST_PERMISSION, null);
    }

    private void fetchData()
    {
        // Placeholder for the SNS slot until ImageDownloadTask replaces it with the downloaded
        // picture.
        mImageButtonList[0].setImageDrawable(getResources().getDrawable(R.drawable.roundedcorner_dsb));
        
        String fbId = Utils.loadParam(this, "facebook_id");
        String twId = Utils.loadParam(this, "twitter_id");
        
        // Facebook takes precedence: the Twitter branch runs only when no Facebook id is saved.
        // The saved user name pre-fills the nickname, which enables Next through the TextWatcher.
        if(fbId != null)
        {
            mFBAcc = fbId;
            String fbuserName = Utils.loadParam(this, "facebook_username");
            mEdtNickName.setText(fbuserName);
            // Argument 1 selects the Facebook download in ImageDownloadTask and 2 selects Twitter.
            new ImageDownloadTask().execute(1);
        }
        else if(twId != null)
        {
            mTWAcc = twId;
            String twuserName = Utils.loadParam(this, "twitter_username");
            mEdtNickName.setText(twuserName);
            new ImageDownloadTask().execute(2);
        }
        
        // Extras passed by the caller run after the SNS defaults, so a passed nickname replaces
        // the SNS user name.
        if(getIntent().getExtras() != null)
        {
            String nickname = getIntent().getStringExtra("nickname");
            int iconId = getIntent().getIntExtra("iconId", -1);
            
            if(nickname != null)
            {
                mEdtNickName.setText(nickname);
            }
            
            if(iconId != -1)
            {
                selectedIconId = iconId;
                // Ids above 2 are stock icons at slot id minus 2; for example, id 5 selects slot
                // 3. Ids 1 and 2 both select the SNS slot 0.
                if(selectedIconId > 2)
                    selectImage(selectedIconId - 2);
                else
                {
                    selectImage(0);
                }
            }
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the error is caught and only printed.
        try{
            unregisterReceiver(registerResultReceiver);
            unregisterReceiver(profileEditReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private void initView()
    {
        mFlipper = (ViewFlipper)findViewById(R.id.nickname_viewflipper);
        
        mCurrentLayoutState = 1;
        
        initNamePage();
        initIconPage();
        initConfirmPage();
        initDonePage();
        
        
        mNextBt = (ImageButton)findViewById(R.id.nickname_next_bt);
        mNextBt.setOnClickListener(this);
        // Next stays disabled until the nickname field has text.
        mNextBt.setEnabled(false);
        
        mBackBt = (ImageButton)findViewById(R.id.nickname_back_bt);
        mBackBt.setOnClickListener(this);

    }
    
    private void initDonePage()
    {
        View v = findViewById(R.id.nickname_confirm_bt);
        v.setOnClickListener(this);
        
    }
    
    private void initConfirmPage()
    {
        mAvaImage = (ImageView)findViewById(R.id.nickname_3_image);
    }
    
    private void initIconPage()
    {
        mImageButtonList[0] = (ImageView)findViewById(R.id.nickname_id_sns);
        mImageButtonList[1] = (ImageView)findViewById(R.id.nickname_id_3);
        mImageButtonList[2] = (ImageView)findViewById(R.id.nickname_id_4);
        mImageButtonList[3] = (ImageView)findViewById(R.id.nickname_id_5);
        mImageButtonList[4] = (ImageView)findViewById(R.id.nickname_id_6);
        mImageButtonList[5] = (ImageView)findViewById(R.id.nickname_id_7);
        mImageButtonList[6] = (ImageView)findViewById(R.id.nickname_id_8);
        mImageButtonList[7] = (ImageView)findViewById(R.id.nickname_id_9);
        mImageButtonList[8] = (ImageView)findViewById(R.id.nickname_id_10);
        
        for(int i=0;i<9;i++)
        {
            mImageButtonList[i].setOnClickListener(this);
        }
    }
    
    private void initNamePage()
    {
        mEdtNickName = (EditText)findViewById(R.id.nickname_1_name);
        mEdtNickName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next tracks whether the field is empty on every edit.
                if(s.length() > 0)
                {
                    mNextBt.setEnabled(true);
                }
                else
                {
                    mNextBt.setEnabled(false);
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            
            // Copies each edit into the confirm page's nickname label so page 3 always shows the
            // current text.
            @Override
            public void afterTextChanged(Editable s) {
                ((TextView)findViewById(R.id.nickname_3_nickname)).setText(s.toString());
            }
        });
    }

    /**
     * delta above zero moves forward and below zero moves back. After the move, the button
     * visibility and Next's enabled state are recomputed from the new page.
     */
    private void switchLayoutState(int delta)
    {
        if(delta == 2)
        {
            GeminiApp.getInstance().trackPageView("s-005");
        }
        else if(delta == 4)
        {
            GeminiApp.getInstance().trackPageView("s-007");
        }
        
        if(delta > 0)
        {
            // From pages 1 and 2, forward only flips to the next child with a right-to-left slide.
            if(mCurrentLayoutState == 1 || mCurrentLayoutState == 2)
            {
                mCurrentLayoutState++;
                mFlipper.setInAnimation(Utils.inFromRightAnimation());
                mFlipper.setOutAnimation(Utils.outToLeftAnimation());
                mFlipper.showNext();
            }
            else if(mCurrentLayoutState == 3)
            {
                // On page 3 forward does not flip at once. Next is disabled so the request cannot
                // be sent twice, and a receiver flips to page 4 when the reply arrives.
                mNextBt.setEnabled(false);
                // Saved credentials mean the user already exists, so the profile is edited;
                // otherwise a new user is registered with the SNS account ids.
                if(Utils.loadParam(self, "token") != null && Utils.loadParam(self, "user_id") != null)
                {
                    String token = Utils.loadParam(self, "token");
                    String nickName = mEdtNickName.getText().toString();
                    GeminiAPI.geminiUserEdit(token, nickName, selectedIconId, "", "", mIconUrl);
                }
                else
                {
                    GeminiAPI.geminiUserRegister(mEdtNickName.getText().toString(), selectedIconId, mTWAcc, mFBAcc, mIconUrl);
                }
                
                // The loading dialog is dismissed at the start of either receiver's onReceive.
                Utils.getInstance().createLoadingDialog(self, null);
            }
        }
        else if(delta < 0)
        {
            if(mCurrentLayoutState > 1)
            {
                // Going back mirrors the forward step with a left-to-right slide.
                mCurrentLayoutState--;
                
                mFlipper.setInAnimation(Utils.inFromLeftAnimation());
                mFlipper.setOutAnimation(Utils.outToRightAnimation());
                mFlipper.showPrevious();
            }
            else if(mCurrentLayoutState == 1)
            {
                // Back from page 1 abandons setup. It signs out of Facebook, clears Twitter data
                // and the saved token and user_id, and reopens SignUpActivity.
                FacebookUtil facebookUtil = new FacebookUtil(this);
                facebookUtil.facebookLogout();
                
                Utils.twClearData(this);
                
                Utils.clearParam(self, "token");
                Utils.clearParam(self, "user_id");
                
                startActivity(new Intent().setClass(self, SignUpActivity.class));
                finish();
            }
        }
        
        // Page 4 hides both navigation buttons; every other page shows them.
        if(mCurrentLayoutState == 4)
        {
            mBackBt.setVisibility(View.INVISIBLE);
            mNextBt.setVisibility(View.INVISIBLE);
        }
        else
        {
            mBackBt.setVisibility(View.VISIBLE);
            mNextBt.setVisibility(View.VISIBLE);
        }
        
        // Page 1 needs a nickname and page 2 needs a chosen icon before Next is enabled. Pages 3
        // and 4 always enable it; on page 3 this undoes the earlier disable once this method
        // finishes.
        if((mCurrentLayoutState == 1 && mEdtNickName.getText().length()<1) || (mCurrentLayoutState == 2 && selectedIconId == -1))
        {
            mNextBt.setEnabled(false);
        }
        else
        {
            mNextBt.setEnabled(true);
        }
        
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // handled is returned for the Back key. Every other event gets its value from the
        // superclass.
        boolean handled = true;
        switch (event.getAction()) {
        case KeyEvent.ACTION_UP:
        {
            
            // Keys other than Back on ACTION_UP fall through into the default branch and are
            // dispatched normally.
            switch(event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                {
                    // Back on page 4 closes the activity because the user is already saved. On
                    // pages 2 and 3 it steps back one page.
                    if(mCurrentLayoutState != 1)
                    {
                        if(mCurrentLayoutState == 4)
                        {
                            finish();
                        }
                        else
                        {
                            switchLayoutState(-1);
                        }
                    }
                    else
                    {
                        // On page 1 the event is reported as not handled and is not passed to the
                        // superclass, so this activity does not react to Back there.
                        return false;
                    }
                    return handled;
                }
            }
        }
        default:
            handled = super.dispatchKeyEvent(event);
            break;
        }
        
        return handled;

    }
    
    @Override
    public void onClick(View v) 
    {
        switch(v.getId())
        {
            // The SNS slot reports id 1 for Facebook or 2 for Twitter, with Facebook checked
            // first. With neither id saved, the tap changes nothing.
            case R.id.nickname_id_sns:
            {
                if(Utils.loadParam(this, "facebook_id") != null)
                {
                    selectedIconId = 1;
                    selectImage(0);
                }
                else if(Utils.loadParam(this, "twitter_id") != null)
                {
                    selectedIconId = 2;
                    selectImage(0);
                }
                break;
            }
            case R.id.nickname_id_3:
            {
                selectedIconId = 3;
                selectImage(1);
                break;
            }
            case R.id.nickname_id_4:
            {
                selectedIconId = 4;
                selectImage(2);
                break;
            }
            case R.id.nickname_id_5:
            {
                selectedIconId = 5;
                selectImage(3);
                break;
            }
            case R.id.nickname_id_6:
            {
                selectedIconId = 6;
                selectImage(4);
                break;
            }
            case R.id.nickname_id_7:
            {
                selectedIconId = 7;
                selectImage(5);
                break;
            }
            case R.id.nickname_id_8:
            {
                selectedIconId = 8;
                selectImage(6);
                break;
            }
            case R.id.nickname_id_9:
            {
                selectedIconId = 9;
                selectImage(7);
                break;
            }
            case R.id.nickname_id_10:
            {
                selectedIconId = 10;
                selectImage(8);
                break;
            }
            case R.id.nickname_back_bt:
            {
                switchLayoutState(-1);
                break;
            }
            case R.id.nickname_next_bt:
            {
                // Next does nothing once the final page is shown
                if(mCurrentLayoutState != 4)
                    switchLayoutState(1);
                
                break;
            }
            // The confirm button on the last page records a start event and replaces this activity
            // with HomeActivity.
            case R.id.nickname_confirm_bt:
            {
                GeminiApp.getInstance().trackEvent("start", "", "", 0);
                Intent i = new Intent().setClass(this, HomeActivity.class);
                startActivity(i);
                finish();
                break;
            }
        }
    }

    /**
     * index is the slot in mImageButtonList, not the icon id. For slots 1 to 8 the avatar is
     * CommonData.avaList[index + 1]; for example, slot 3 with id 5 uses avaList[4].
     */
    private void selectImage(int index)
    {
        GeminiApp.getInstance().trackEvent("selectIcon", "", "icon", index);
        if(index != 0)
        {
            mAvaImage.setImageResource(CommonData.avaList[index+1]);
            
        }
        else
        {
            // Slot 0 shows the downloaded SNS picture, which is still null if the download has not
            // finished.
            mAvaImage.setImageDrawable(mSNSIcon);
        }
        // Any selection satisfies page 2's rule, so Next is enabled.
        mNextBt.setEnabled(true);
        
        // All stock slots and the SNS container are reset to the plain border before one is
        // marked, so only one selection stays highlighted.
        for(int i=1;i<9;i++)
        {
            mImageButtonList[i].setBackgroundResource(R.drawable.roundedcorner);
        }
        findViewById(R.id.nickname_id_sns_l).setBackgroundResource(R.drawable.roundedcorner);
        
        if(index != 0)
            mImageButtonList[index].setBackgroundResource(R.drawable.roundedcorner_selected);
        else
        {
            // The SNS highlight goes on the container view nickname_id_sns_l instead of the image
            // in slot 0.
            findViewById(R.id.nickname_id_sns_l).setBackgroundResource(R.drawable.roundedcorner_selected);
        }
    }
    
    /**
     * Downloads the SNS picture off the UI thread and then shows it on the UI thread. It
     * communicates only through the outer fields mIconUrl and mSNSIcon.
     */
    private class ImageDownloadTask extends AsyncTask<Integer, Void, Void>
    {
        @Override
        protected Void doInBackground(Integer... params) 
        {
            // Type 1 builds a Facebook Graph picture URL and type 2 a Twitter profile image URL.
            // Utils.getRedirectedUrl resolves each before download.
            int type = params[0];
            if(type == 1)
            {
                //facebook
                if(mFBAcc != null)
                    mIconUrl = Utils.getRedirectedUrl("https://graph.facebook.com/" + mFBAcc + "/picture?type=large");
            }
            else if(type == 2)
            {
                //twitter
                if(mTWAcc != null)
                    mIconUrl = Utils.getRedirectedUrl("http://api.twitter.com/1/users/profile_image/"+ mTWAcc +".json&size=bigger");
            }
            
            // If no URL was resolved, mSNSIcon stays null and onPostExecute changes nothing.
            if(mIconUrl != null)
            {
                mSNSIcon = Utils.fetchImage(mIconUrl);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
            if(mSNSIcon != null)
            {
                mImageButtonList[0].setImageDrawable(mSNSIcon);
                // The confirm-page avatar is replaced only while no stock icon is chosen, that is,
                // when the id is -1, 1 or 2. A stock icon picked during the download is kept.
                if(selectedIconId < 3)
                {
                    if(mAvaImage != null)
                        mAvaImage.setImageDrawable(mSNSIcon);
                }
            }
        }
        
        public ImageDownloadTask()
        {
            
        }
        
    }
    
    /**
     * Handles the register reply. The extra is either the marker network_error, a text containing
     * Data failure, which is shown as is, or a JSON body.
     */
    private BroadcastReceiver registerResultReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.getInstance().dismisLoadingDialog();
            
            String res = intent.getStringExtra("user_register");
            
            // A missing extra is ignored, but the dialog has already been dismissed above.
            if(res != null)
            {
                if(res.equals("network_error"))
                {
                    Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                }
                else if(res.contains("Data failure"))
                {
                    Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    try {
                        JSONObject json = new JSONObject(res);
                        // The parsed token and user_id are saved. From then on, page 3 in
                        // switchLayoutState sends an edit instead of a second registration.
                        GeminiAPIData.RegisterData result = GeminiJsonParser.parseUserRegister(json);
                        
                        Utils.saveParam(NicknameActivity.this, result.token, "token"); 
                        Utils.saveParam(NicknameActivity.this, result.user_id + "", "user_id");
                        
                        // The reply advances the flow only while page 3 is showing. This repeats
                        // the forward step and hides both buttons as switchLayoutState does for
                        // page 4.
                        if(mCurrentLayoutState == 3)
                        {
                            mCurrentLayoutState+=1;
                            mFlipper.setInAnimation(Utils.inFromRightAnimation());
                            mFlipper.setOutAnimation(Utils.outToLeftAnimation());
                            mFlipper.showNext();
                            
                            mBackBt.setVisibility(View.INVISIBLE);
                            mNextBt.setVisibility(View.INVISIBLE);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(self, getResources().getString(R.string.error_data), Toast.LENGTH_SHORT).show();
                    }  
                }
            }
            
        }
    
    };
    
    /**
     * Handles the edit reply the same way as registerResultReceiver but saves nothing. A reply
     * that parses as JSON is enough to advance from page 3 to 4.
     */
    private BroadcastReceiver profileEditReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.getInstance().dismisLoadingDialog();
            
            String res = intent.getStringExtra("profile_edit");
            
            if(res != null)
            {
                if(res.equals("network_error"))
                {
                    Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                }
                else if(res.contains("Data failure"))
                {
                    Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    try {
                        
                        // parsing validates the response
                        JSONObject json = new JSONObject(res);
                        
                        if(mCurrentLayoutState == 3)
                        {
                            mCurrentLayoutState+=1;
                            mFlipper.setInAnimation(Utils.inFromRightAnimation());
                            mFlipper.setOutAnimation(Utils.outToLeftAnimation());
                            mFlipper.showNext();
                            
                            mBackBt.setVisibility(View.INVISIBLE);
                            mNextBt.setVisibility(View.INVISIBLE);
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(self, getResources().getString(R.string.error_data), Toast.LENGTH_SHORT).show();
                    }  
                }
            }
            
        }
    
    };
}
