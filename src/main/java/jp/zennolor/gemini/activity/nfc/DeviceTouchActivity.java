/*
 * Overrides hooks of CommonTouchActivity to decide what follows a completed reader/writer
 * exchange. It reads state from default SharedPreferences: the "touch_read.launched_for" purpose,
 * the "touch_read.item_number" model and a "UError.Display" flag. It shows the purpose in a toast,
 * then opens a completion, error or detail screen or clears a preference, and always finishes. A
 * result of RESULT_OK for request 1000 is passed back to the caller.
 */
package jp.zennolor.gemini.activity.nfc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class DeviceTouchActivity extends CommonTouchActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        // Only request code 1000 with RESULT_OK finishes with OK; any other result leaves this
        // activity open.
        if(1000 == requestCode && RESULT_OK == resultCode)
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 共通終了処理
     */
    @Override
    protected void onFelicaRwCompleted()
    {
        // 内部ストレージから情報を吸い上げる
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Empty defaults mean a missing purpose matches no branch, so only an empty toast is shown
        // before finishing.
        final String launchedfor = prefs.getString("touch_read.launched_for", "");
        final String itemNumber = prefs.getString("touch_read.item_number", "");
        // Uエラー表示の有無をチェック
        final boolean isDisplayUError = prefs.getBoolean("UError.Display", false);

        LOGD("itemNumber: "+itemNumber);
        LOGD("UError.Display: "+isDisplayUError);

        Toast.makeText(this,launchedfor,Toast.LENGTH_LONG).show();

        // The error flag wins over every purpose branch. It is removed after the detail screen is
        // started, so the next completion will not show that screen again unless the flag is set
        // anew.
        if(isDisplayUError == true)
        {
            // Uエラー詳細へ
            Intent intent = new Intent(this,DeviceTouchFailDetailActivity.class);
            startActivity(intent);

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("UError.Display");
            editor.commit();
        }
        else if(launchedfor.equals("Range.EcoStatusUpdate"))
        {
            // レンジECOステータス
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("cook_attention_display");
            editor.commit();
        }
        else if(launchedfor.equals("Range.SendMyMenuRecipe"))
        {
            // レンジmy献立タッチ
            Intent intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);
        }
        else if(launchedfor.equals("RiceCooker.SendMyMenuRecipe"))
        {
            // 炊飯器my献立タッチ
            Intent intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);

        }
        else if(launchedfor.equals("RiceCooker.EcoStatusUpdate"))
        {
            // 炊飯器ECOステータス
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("cook_attention_display");
            editor.commit();

        }
        else if(launchedfor.equals("RiceCooker.SendCourceSetting"))
        {
            Intent intent;

            // 炊飯器コース設定タッチ
            intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);

            // 開始時刻の設定を確認（結果による処理はなし）
            if(prefs.getString("rice_cooker.start_time", "").equals("08:00*") ||
                    prefs.getString("rice_cooker.start_time", "").equals("23:00*"))
            {
            }
            else
            {
            }

            // コース設定済みフラグをON
            SharedPreferences.Editor editor = prefs.edit();
            // Stored as the string "true", not as a boolean.
            editor.putString("rice_cooker.was_cource_set_done_past", "true");
            editor.commit();
        }
        else if(launchedfor.equals("Washer.SendCourseSetting"))
        {
            // 洗濯機コース設定タッチ
            Intent intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);
        }
        else if(launchedfor.equals("Washer.CheckApplianceStatus"))
        {
            // 洗濯機ステ更新
        }
        else if(launchedfor.equals("Washer.ReadSettingForFavorites"))
        {
            // 洗濯機お気に入りの時
            Intent intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);

        }
        else if(launchedfor.equals("Washer.SendDetergentSetting"))
        {
            // 洗濯機洗剤設定
            Intent intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);

        }
        else if(launchedfor.equals("Recipe.SendRangeRecipe"))
        {
            // レンジにレシピ送信
            Intent intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);

            String command = prefs.getString("range.command", "");
            if(command.equals("Range.Command4"))
            {
            }
        }
        else if(launchedfor.equals("Recipe.SendRiceCookerRecipe"))
        {
            // 炊飯器にレシピ送信
            Intent intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);
            String command = prefs.getString("riceCooker.command", "");
            if(command.equals("RiceCooker.Command2"))
            {
            }
        }
        else if(launchedfor.equals("MyRecipe.SendRangeRecipe"))
        {
            // 過去編集中のものを再開する場合
            Intent intent = new Intent(this,DeviceTouchCompActivity.class);
            startActivity(intent);

        }
        else if(launchedfor.equals("CalorieMeter.ReadUserData"))
        {
            // データ取得のみ、遷移なし
        }
        else if(launchedfor.equals("CalorieMeter.InputUserInfo"))
        {
            // An empty model number counts as a match, so no error screen is shown. For example,
            // "EW-N10" does nothing here, while "EW-F5" opens CommonErrorActivity.
            if(itemNumber.startsWith("EW-N") || itemNumber.equals("") /* エラー含む対応 */)
            {
                // 対象機種の時は何もしない
            }
            else
            {
                // エラー画面へ
                Intent intent = new Intent(this, CommonErrorActivity.class);
                startActivity(intent);
            }
        }
        else if(launchedfor.equals("CalorieMeter.RegistUserInfo"))
        {
            // Same model test as above. A match, or an empty model number, opens the completion
            // screen instead of doing nothing.
            if(itemNumber.startsWith("EW-N") || itemNumber.equals("") /* エラー含む対応 */)
            {
                // 対象機種のときは、登録完了へ
                Intent intent = new Intent(this,DeviceTouchCompActivity.class);
                startActivity(intent);
            }
            else
            {
                // エラー画面へ
                Intent intent = new Intent(this, CommonErrorActivity.class);
                startActivity(intent);
            }
        }
        else if(launchedfor.equals("CompositionMeter.ReadMemory"))
        {
            // Body composition checks use the "EW-F" prefix. For example, "EW-F5" or an empty
            // number does nothing here, while "EW-N10" opens the error screen.
            if(itemNumber.startsWith("EW-F") || itemNumber.equals("") /* エラー含む対応 */)
            {
                // 体組成計の時は何もしない
            }
            else
            {
                // エラー画面へ
                Intent intent = new Intent(this, CommonErrorActivity.class);
                startActivity(intent);
            }
        }
        else if(launchedfor.equals("CompositionMeter.RegistUserInfo"))
        {
            // Same "EW-F" test; a match or an empty number opens the completion screen.
            if(itemNumber.startsWith("EW-F") || itemNumber.equals("") /* エラー含む対応 */)
            {
                // 体組成計のときは、登録完了へ
                Intent intent = new Intent(this,DeviceTouchCompActivity.class);
                startActivity(intent);
            }
            else
            {
                // エラー画面へ
                Intent intent = new Intent(this, CommonErrorActivity.class);
                startActivity(intent);
            }
        }
        else if(launchedfor.equals("BloodPressure.GetBloodPressureMeterValue"))
        {
            //血圧測定のデータ取得のみ、遷移なし
        }
        else if(launchedfor.equals("Fridge.EconaviUpdate"))
        {
            //冷蔵庫のエコナビ更新、遷移なし
        }
        else if(launchedfor.equals("Fridge.FrequencyUpdate"))
        {
            //冷蔵庫の頻度更新の時、遷移なし
        }

        // Runs after every branch, so any screen started above is left in front as this activity
        // closes.
        finish();
    }

    /**
     * タッチRW失敗時対応処理
     * 必要に応じて実装
     */
    @Override
    protected void onTouchRwFailed() {
    }
}
