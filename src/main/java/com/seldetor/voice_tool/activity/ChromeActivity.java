/*
 * Hosts an in-app web view configured by the launching intent: "title" sets the toolbar title,
 * "url" the page to load, and an optional "menu_res_id" inflates a toolbar menu. Every item in
 * that menu shares the same fixed text with a link. Links clicked in the page load in the same
 * view. Downloads are handed to another app through an ACTION_VIEW intent. Back walks the web
 * history before it closes the screen.
 */
package com.seldetor.voice_tool.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.seldetor.utils.MediaScanner;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.widget.theme.ThemeHelper;

/**
 * 自定义浏览器和下载能力
 */
public class ChromeActivity extends FragmentActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chrome);
        ThemeHelper.getInstance().setStatusBarColor(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        toolbar.setBackgroundColor(ThemeHelper.getInstance().getPrimaryColor());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 0 means no menu. Any other id is inflated, and each of its items triggers the same share
        // action.
        int menuResId = getIntent().getIntExtra("menu_res_id", 0);
        if (menuResId != 0) {
            toolbar.inflateMenu(menuResId);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    MediaScanner.shareText(webView.getContext(), "感谢您的光临！友情提醒：\n在完成支付后点击“联系卖家”或在订单中备注邮箱或其它联系方式。" +
                            "\n" + "https://shop.example/s/000000000");
                    // Returning false reports the click as not consumed.
                    return false;
                }
            });
        }

        webView = findViewById(R.id.web_view);

        // JavaScript plus a wide viewport with overview mode lets pages lay out at their own
        // width, zoomed out to fit the screen.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setFocusable(true);
        webView.requestFocus();

        webView.loadUrl(getIntent().getStringExtra("url"));

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not saved here; the URL goes to whichever app handles ACTION_VIEW.
                // If no app does, startActivity throws ActivityNotFoundException.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same view and returning true keeps navigation inside
                // the activity, so onBackPressed can step back through it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through earlier pages first and closes the activity only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
