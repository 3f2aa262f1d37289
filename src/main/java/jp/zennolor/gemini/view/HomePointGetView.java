/*
 * Home-screen panel that inflates its layout into itself and turns taps on its two image buttons
 * into activity launches, one starting BumpActivity and the other JiririActivity. The constructor
 * must attach the inflated layout before initView runs, because findViewById only searches this
 * view's own children.
 */
package jp.zennolor.gemini.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.BumpActivity;
import jp.zennolor.gemini.activity.JiririActivity;

public class HomePointGetView extends RelativeLayout implements View.OnClickListener {
    public static final String TAG = HomePointGetView.class.getSimpleName();

    private Context mContext;
    private ImageButton mBtBump;
    private ImageButton mBtJiriri;

    /**
     * コンストラクタ
     */
    public HomePointGetView(Context context) {
        super(context);
        // Kept for onClick, which starts each activity through this context.
        mContext = context;

        // レイアウトXMLからViewを作成
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout =
            (RelativeLayout) inflater.inflate(R.layout.view_home_pointget, null);
        addView(layout);
        // A RelativeLayout is a ViewGroup, which by default skips its own onDraw; this turns
        // drawing back on.
        setWillNotDraw(false);

        // Must follow addView, or both lookups return null and setting the listeners throws.
        initView();
    }

    private void initView() {
        // Viewにイベントを登録
        mBtBump = (ImageButton) this.findViewById(R.id.view_home_pointget_bump);
        mBtJiriri = (ImageButton) this.findViewById(R.id.view_home_pointget_jiriri);

        mBtBump.setOnClickListener(this);
        mBtJiriri.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two registered buttons reach here; any other id falls through and nothing
        // happens.
        switch (v.getId()) {
            case R.id.view_home_pointget_bump:
                Intent i1 = new Intent().setClass(mContext, BumpActivity.class);
                mContext.startActivity(i1);
                break;

            case R.id.view_home_pointget_jiriri:
                Intent i2 = new Intent().setClass(mContext, JiririActivity.class);
                mContext.startActivity(i2);
                break;
        }
    }
}
