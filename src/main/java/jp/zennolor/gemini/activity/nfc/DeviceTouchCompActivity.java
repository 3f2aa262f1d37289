/*
 * Completion screen after a device touch, with three buttons. Top sets RESULT_OK and closes. Other
 * opens the demo page for the "category" extra in TaikenWebViewActivity and closes. The third
 * opens an external web page and keeps the screen open.
 */
package jp.zennolor.gemini.activity.nfc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.TaikenWebViewActivity;

public class DeviceTouchCompActivity extends Activity
{
    /**
     * From the "category" extra; stays 0 when the intent has no extras, so the first demo page is
     * chosen.
     */
    private int category;

    private ImageButton ib_goto_top;
    private ImageButton ib_other;
    private ImageButton ib_main_app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_taiken_comp);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            category = bundle.getInt("category", 0);
        }


        ib_goto_top = (ImageButton)findViewById(R.id.ib_goto_top);
        ib_goto_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // スライドメニュの最上位へ戻る
                setResult(RESULT_OK);
                finish();
            }
        });

        ib_other = (ImageButton)findViewById(R.id.ib_other);
        ib_other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 他の機器を続けるボタン
                GoTaiken(category);
                // Closes after starting the demo page, so Back from that page does not return
                // here.
                finish();
            }
        });

        ib_main_app = (ImageButton)findViewById(R.id.ib_main_app);
        ib_main_app.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 家電接続アプリの案内ページへ
                Uri uri = Uri.parse("http://maker.example/pss/ap/");
                // コンテンツを表示するActivity
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                // Opens outside the app through ACTION_VIEW; this screen stays open.
                startActivity(i);
            }
        });
    }

    private void GoTaiken(int category)
    {
        Intent i = new Intent(this, TaikenWebViewActivity.class);
        String SERVER = "http://pap.maker.example/psa";
        String url = null;

        // カテゴリ別の体験ページ
        switch(category)
        {
        case 0:
            url = SERVER + "/demo/pages/AirCon/p1-1.html";
            break;
        case 1:
            url = SERVER + "/demo/pages/Fridge/p1-1.html";
            break;
        case 2:
            url = SERVER + "/demo/pages/Washer/p1-1.html";
            break;
        case 3:
            url = SERVER + "/demo/pages/Range/p1-1.html";
            break;
        case 4:
            url = SERVER + "/demo/pages/RiceCooker/p1-1.html";
            break;
        case 5:
            url = SERVER + "/demo/pages/CompositionMeter/p1-1.html";
            break;
        case 6:
            url = SERVER + "/demo/pages/CalorieMeter/p1-1.html";
            break;
        case 7:
            url = SERVER + "/demo/pages/BloodPressureMeter/p1-1.html";
            break;
        // Values outside 0 to 7 leave url null, and that null is still put in the intent.
        default:
            break;
        }

        i.putExtra("url", url);
        i.putExtra("category", category);
        startActivity(i);
    }

}
