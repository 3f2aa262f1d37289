/*
 * Builds the shared screen shell for activities: on create it converts a fixed set of dp sizes
 * into pixels, turns on the window's indeterminate progress feature, then builds a full-screen
 * RelativeLayout and installs it as the content view. When isRoot is true at that point, a top
 * navigation bar with a centred logo and a left close button is added, and a hidden dark overlay
 * is added after it in every case. The pixel sizes are static, so every instance shares the values
 * written by the most recent onCreate. Subclasses reach the layout through mainView and the
 * overlay through actionBg.
 */
package jp.co.cyrotor.plauncher.helpers;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 基本のクラス
 */
public class BaseActivity extends Activity {
    /**
     * クローズ ID
     */
    protected final int kCloseId = 3;
    /**
     * アクションの背景
     */
    protected TextView actionBg;
    /**
     * すべてのビューのルートビュー
     */
    protected RelativeLayout mainView = null;
    /**
     * ヘッダがルートかどうか
     */
    protected boolean isRoot = false;
    /**
     * 作成時のアクション
     * 
     * @param savedInstanceState 保存インスタンスの状態
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: setSize must run before createHeader, because the header's layout
        // params read kToolbarHeight, kNavButtonWidth, kLogoSize and kMargins, which are 0 until
        // then; requestWindowFeature must come before setContentView, which Android requires for
        // window features.
        super.onCreate(savedInstanceState);
        // サイズ設定
        setSize();
        // 不確定プログレス表示を有効にする
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // ヘッダを作成
        createHeader();
        // ローカルのビューを設定
        setContentView(mainView);
    }
    /**
     * ヘッダを作成
     */
    private void createHeader() {
        // さまざまなレイアウトを含むメインビューの定義
        mainView = new RelativeLayout(this);
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // isRoot is read here, during onCreate, so a subclass must set it before super.onCreate
        // runs, for example in a field initializer; setting it later adds no header.
        if (isRoot) {
            // ヘッダ regionの作成
            RelativeLayout navbar = new RelativeLayout(this);
            // The bar is full width, kToolbarHeight tall and pinned to the top; at density 2.0 it
            // is 90 px high.
            android.widget.RelativeLayout.LayoutParams navbarLayout = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, kToolbarHeight);
            navbarLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            navbar.setLayoutParams(navbarLayout);
            // kNavbarId gives the bar an id so that sibling views can be placed relative to it.
            navbar.setId(kNavbarId);
            // Util.loadBitmap reads images as class-path resources next to Launcher, not from
            // Android resources.
            navbar.setBackgroundDrawable(Util.loadBitmap("navbar.png"));
          
            // ヘッダーロゴの作成
            ImageView logo = new ImageView(this);
            // The logo is kLogoSize wide and as tall as the bar, centred both ways inside it.
            android.widget.RelativeLayout.LayoutParams logoLayout = new android.widget.RelativeLayout.LayoutParams(kLogoSize, kToolbarHeight);
            logoLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            logo.setLayoutParams(logoLayout);
            logo.setImageDrawable(Util.loadBitmap("logo.png"));            
            
            // ヘッダのクローズ ボタンを作成
            ImageButton closeButton = new ImageButton(this);
            android.widget.RelativeLayout.LayoutParams buttonLayout = new android.widget.RelativeLayout.LayoutParams(kNavButtonWidth, kToolbarHeight);
            buttonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            // The button sits at the left edge, vertically centred and kNavButtonWidth wide, with
            // kMargins of horizontal padding on each side of the scaled image.
            buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            closeButton.setLayoutParams(buttonLayout);
            closeButton.setPadding(kMargins, 0, kMargins, 0);
            closeButton.setId(kCloseId);
            closeButton.setOnClickListener(closeListener);
            // The transparent background lets only the state-list image show; loadBitmapButton
            // builds it from nav_close.png plus its _on and _disable variants for the pressed and
            // disabled states.
            closeButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closeButton.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            closeButton.setImageDrawable(Util.loadBitmapButton("nav_close.png"));
            
            // ヘッダのビューを作成
            navbar.addView(logo);
            navbar.addView(closeButton);
            
            // メインビューにヘッダのビューを追加
            mainView.addView(navbar);
        }
        // 背景動作の準備
        actionBg = new TextView(this);
        // actionBg is added after the header, so RelativeLayout draws it on top of everything else
        // in mainView; it fills the whole view and starts GONE, taking no space and drawing
        // nothing until it is shown.
        actionBg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // #99000000 is black with alpha 0x99 (153 of 255), about 60% opaque, so the content behind
        // it stays dimly visible.
        actionBg.setBackgroundColor(Color.parseColor("#99000000"));
        actionBg.setVisibility(View.GONE);
        // メイン ビューに背景を追加
        mainView.addView(actionBg);
    }
    /**
     * クローズ ボタンのイベントリスナー
     */
    private final View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View view) {
            // finish comes first because overridePendingTransition applies to the transition
            // started by the finish or startActivity call just before it.
            finish();
            if (isRoot) {
                // 終了アニメーションが指定されている場合は適用
                int animationCloseEnter = getIntent().getIntExtra("animation_close_enter", 0);
                // Both extras default to 0, and when neither is given the system's default close
                // animation is kept; one non-zero value is enough, and the other is passed as 0,
                // meaning no animation for that side.
                int animationCloseExit = getIntent().getIntExtra("animation_close_exit", 0);
                if (animationCloseEnter != 0 || animationCloseExit != 0) {
                    overridePendingTransition(animationCloseEnter, animationCloseExit);
                }
            }
        }
    };
    /* プロパティ ================================ */
    /**
     * ナビゲーションのバーの ID
     */
    protected final int kNavbarId = 1;
    /**
     * タイトルの ID
     */
    protected final int kTitleId = 2;
    /* サイズ ========================================== */
    /**
     * ツールバーの高さ
     */
    protected static int kToolbarHeight = 0;
    /**
     * ボタンの幅 
     */
    protected static int kNavButtonWidth = 0;
    /**
     * ロゴの幅
     */
    protected static int kLogoSize = 0;
    /**
     * 行表示のサイズ
     */
    protected static int kTableRowHeight = 0;
    /**
     * イメージのサイズ
     */
    protected static int kImageSize = 0;
    /**
     * ツール イメージのサイズ
     */
    protected static int kToolImageSize = 0;
    /**
     * 他のツール イメージの幅
     */
    protected static int kToolOtherImageWidthSize = 0;
    /**
     * 他のサイズ (高さ) 
     */
    protected static int kToolOtherImageHeightSize = 0;
    /**
     * ツールバーの余白サイズ
     */
    protected static int kToolbarMargins = 0;
    /**
     * すべての余白のサイズ
     */
    protected static int kMargins = 0;
    /**
     * 左余白のサイズ
     */
    protected static int kLeftMargins = 0;
    /**
     * サイズ設定
     */
    private void setSize() {
        // Each value is a dp size scaled by the display density; at density 2.0, 45 dp becomes 90
        // px and 6 dp becomes 12 px.
        kToolbarHeight = getSize(45);
        kNavButtonWidth = getSize(70);

        kTableRowHeight = getSize(45);

        kLogoSize = getSize(100);
        kImageSize = getSize(36);

        kToolImageSize = getSize(40);
        kToolOtherImageWidthSize = getSize(60);
        kToolOtherImageHeightSize = getSize(30);

        kToolbarMargins = getSize(8);
        kMargins = getSize(6);
        kLeftMargins = getSize(18);
    }
    /**
     * dp 単位のサイズをピクセル サイズに変換
     * 
     * @param size dp 単位のサイズ
     * @return ピクセル単位のサイズ
     */
    private int getSize(int size) {
        // The cast truncates, so 45 dp at density 1.5 gives 67 px, not 68.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
    }
    /**
     * イメージ キャッシュ
     */
    protected Dictionary imageCache = new Dictionary();
}
