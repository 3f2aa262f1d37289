/*
 * Lets a signed-in user change the nickname and icon held in GeminiApp.getMyData(). initialize
 * copies the current nickname, icon id and avatar into fields and highlights the current icon.
 * Icon taps update selectedIconId and mSelectedDrawable. OK calls saveInfo, which sends a profile
 * edit through GeminiAPI. The reply arrives as a profile_edit broadcast, and on a JSON body the
 * receiver writes the nickname and icon id back into the shared data and closes the screen.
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
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.CommonData;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.logic.GeminiApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditActivity extends Activity implements View.OnClickListener
{
    public static final String TAG = ProfileEditActivity.class.getSimpleName();

    protected Context self = this;

    private TextView mEdtNickName;
    
    private ImageButton mBtOK;
    
    private int selectedIconId = -1;

    /**
     * Slot 0 holds the SNS picture and slots 1 to 8 hold the stock icons. Icon ids 3 to 10 map to
     * slot id minus 2.
     */
    private ImageView[] mImageButtonList = new ImageView[9];

    private Drawable mSNSIcon = null;
    
    /**
     * Avatar to store on OK. It starts as the current avatar and is replaced by each icon tap.
     */
    private Drawable mSelectedDrawable = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.act_profile_edit);

        
        // Registered before initialize and removed in onDestroy. Only senders holding
        // GeminiApp.BROADCAST_PERMISSION can deliver to it.
        registerReceiver(profileEditReceiver, new IntentFilter("profile_edit"), GeminiApp.BROADCAST_PERMISSION, null);
        
        initialize();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        
        try{
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so the error is caught and printed.
            unregisterReceiver(profileEditReceiver);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private void initialize()
    {
        // The saved picture is downloaded only when a Facebook or Twitter id is saved and the
        // stored iconUrl is non-empty.
        if(Utils.loadParam(self, "facebook_id") != null ||  Utils.loadParam(self, "twitter_id") != null)
        {
            if(GeminiApp.getMyData().iconUrl != null && !GeminiApp.getMyData().iconUrl.equals(""))
                new ImageDownloadTask().execute();
        }
        
        mEdtNickName = (TextView)findViewById(R.id.act_profile_edit_nickname);
        mEdtNickName.setText(GeminiApp.getMyData().nickName);
        
        mBtOK = (ImageButton)findViewById(R.id.act_profile_edit_ok);
        mBtOK.setOnClickListener(this);
        
        findViewById(R.id.act_profile_edit_cancel).setOnClickListener(this);
        
        ((TextView)findViewById(R.id.profileedit_icon_text)).setTypeface(Utils.getInstance().getFont(false));
        ((TextView)findViewById(R.id.profileedit_nickname_text)).setTypeface(Utils.getInstance().getFont(false));
        
        mImageButtonList[0] = (ImageView)findViewById(R.id.profile_edit_id_sns);
        mImageButtonList[1] = (ImageView)findViewById(R.id.profile_edit_id_3);
        mImageButtonList[2] = (ImageView)findViewById(R.id.profile_edit_id_4);
        mImageButtonList[3] = (ImageView)findViewById(R.id.profile_edit_id_5);
        mImageButtonList[4] = (ImageView)findViewById(R.id.profile_edit_id_6);
        mImageButtonList[5] = (ImageView)findViewById(R.id.profile_edit_id_7);
        mImageButtonList[6] = (ImageView)findViewById(R.id.profile_edit_id_8);
        mImageButtonList[7] = (ImageView)findViewById(R.id.profile_edit_id_9);
        mImageButtonList[8] = (ImageView)findViewById(R.id.profile_edit_id_10);

        mImageButtonList[0].setImageDrawable(getResources().getDrawable(R.drawable.roundedcorner_dsb));
        
        for (int i = 0; i < 9; i++)
        {
            mImageButtonList[i].setOnClickListener(this);
        }
        // OK is enabled only when the network is available at start. selectImage enables it again
        // on any icon tap.
        if (Utils.isNetworkAvaiable())
        {
            mBtOK.setEnabled(true);
        }
        else
        {
            mBtOK.setEnabled(false);
        }
        selectedIconId = GeminiApp.getMyData().iconId;
        mSelectedDrawable = GeminiApp.getMyData().myava;
        // Current ids 1 and 2, and also -1, highlight the SNS container. Larger ids highlight slot
        // id minus 2; for example, id 7 marks slot 5.
        if(GeminiApp.getMyData().iconId < 3)
                {
                    findViewById(R.id.nickname_id_sns_l).setBackgroundResource(R.drawable.roundedcorner_selected);
                }
                else
                {
                    mImageButtonList[GeminiApp.getMyData().iconId-2].setBackgroundResource(R.drawable.roundedcorner_selected);
                }
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.act_profile_edit_ok:
            saveInfo();
            break;
        case R.id.act_profile_edit_cancel:
            finish();
            break;
        case R.id.profile_edit_id_sns:
        {
            // The SNS slot reports id 1 for Facebook or 2 for Twitter, with Facebook checked
            // first. With neither id saved, the tap does nothing.
            if (Utils.loadParam(this, "facebook_id") != null)
            {
                selectedIconId = 1;
                selectImage(0);
            }
            else if (Utils.loadParam(this, "twitter_id") != null)
            {
                selectedIconId = 2;
                selectImage(0);
            }
            break;
        }
        case R.id.profile_edit_id_3:
        {
            selectedIconId = 3;
            selectImage(1);
            break;
        }
        case R.id.profile_edit_id_4:
        {
            selectedIconId = 4;
            selectImage(2);
            break;
        }
        case R.id.profile_edit_id_5:
        {
            selectedIconId = 5;
            selectImage(3);
            break;
        }
        case R.id.profile_edit_id_6:
        {
            selectedIconId = 6;
            selectImage(4);
            break;
        }
        case R.id.profile_edit_id_7:
        {
            selectedIconId = 7;
            selectImage(5);
            break;
        }
        case R.id.profile_edit_id_8:
        {
            selectedIconId = 8;
            selectImage(6);
            break;
        }
        case R.id.profile_edit_id_9:
        {
            selectedIconId = 9;
            selectImage(7);
            break;
        }
        case R.id.profile_edit_id_10:
        {
            selectedIconId = 10;
            selectImage(8);
            break;
        }
        }
    }

    /**
     * Clears every border, marks the chosen one and records the matching drawable. Slot index plus
     * 1 indexes CommonData.avaList; for example, slot 2 with id 4 uses avaList[3].
     */
    private void selectImage(int index)
    {
        mBtOK.setEnabled(true);
        
        for (int i = 1; i < 9; i++)
        {
            mImageButtonList[i].setBackgroundResource(R.drawable.roundedcorner);
        }
        findViewById(R.id.nickname_id_sns_l).setBackgroundResource(R.drawable.roundedcorner);

        if (index != 0)
        {
            mImageButtonList[index].setBackgroundResource(R.drawable.roundedcorner_selected);
            mSelectedDrawable = getResources().getDrawable(CommonData.avaList[index+1]);
        }
        else
        {
            findViewById(R.id.nickname_id_sns_l).setBackgroundResource(R.drawable.roundedcorner_selected);
            // The SNS choice uses the downloaded picture, which is null until ImageDownloadTask
            // has finished.
            mSelectedDrawable = mSNSIcon;
        }
    }

    /**
     * Fetches the stored iconUrl in the background and, once done, shows it in slot 0.
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            
            mSNSIcon = Utils.fetchImage(GeminiApp.getMyData().iconUrl);
            
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            if (mSNSIcon != null)
            {
                mImageButtonList[0].setImageDrawable(mSNSIcon);
            }
        }
    }
    
    private BroadcastReceiver profileEditReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // network_error and Data failure replies only show a toast. Only a reply that reaches
            // the JSON branch dismisses the loading dialog here.
            String res = intent.getStringExtra("profile_edit");

            if (res != null)
            {
                if (res.equals("network_error"))
                {
                    Toast.makeText(self,
                            getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                }
                else if (res.contains("Data failure"))
                {
                    Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Utils.getInstance().dismisLoadingDialog();
                    try
                    {
                        // parsing validates the response
                        JSONObject json = new JSONObject(res);

                        // Shared profile data changes only after the server reply parses as JSON.
                        // The nickname is read from the view at that moment.
                        GeminiApp.getMyData().nickName = mEdtNickName.getText().toString();
                        GeminiApp.getMyData().iconId = selectedIconId;
                        finish();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

        }

    };

    private void saveInfo()
    {
        // The avatar is written to the shared data before the network and nickname checks, so it
        // changes even when no request is sent.
        GeminiApp.getMyData().myava = mSelectedDrawable;
        if (Utils.isNetworkAvaiable()){
            // An empty nickname shows an error toast instead of sending. When offline, nothing
            // else happens.
            if (mEdtNickName.getText().length() > 0)
            { 
                Utils.getInstance().createLoadingDialog(self, null);
                GeminiAPI.geminiUserEdit(GeminiApp.getMyData().token, mEdtNickName.getText().toString(), selectedIconId, "", "", GeminiApp.getMyData().iconUrl);
            }
            else{
                Toast.makeText(self, getResources().getString(R.string.error_nonickname), Toast.LENGTH_SHORT).show();
            }
        }
        
    }

}
