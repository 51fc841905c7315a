/*
 * Shows the web login page in a WebView with JavaScript and DOM storage enabled, and hands every
 * navigation to a UrlLoginHandler that watches for the success redirect. The fragment is that
 * handler's LoginView, so a successful login shows a toast and closes the screen by sending a back
 * press to the activity. The progress bar is hidden whenever a page finishes loading.
 */
package com.dorvinex.moves.multiplayer.ui.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.dorvinex.moves.R;

public class PortalLoginFragment extends Fragment implements LoginView {
    private UrlHandler urlHandler;
    private View progressBar;
    private WebView webView;

    public interface Callback {
        void onFinished();
    }

    /**
     * Needs onCreateView to have run, since progressBar is assigned there.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessage(int messageResId) {
        Toast.makeText(getContext(), messageResId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void close() {
        // Skipped when the fragment is detached and getActivity returns null.
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_aicfb_login, viewGroup, false);
        // Created before the client below, which calls it on every navigation.
        this.urlHandler = new UrlLoginHandler(this);
        this.webView = (WebView) inflate.findViewById(R.id.loginWebView);
        this.progressBar = inflate.findViewById(R.id.progressbar);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // True means the handler consumed the URL and the WebView does not load it; false
                // lets the page load normally.
                return PortalLoginFragment.this.urlHandler.handleUrl(url, PortalLoginFragment.this.getContext());
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                PortalLoginFragment.this.setLoading(false);
            }
        });
        this.webView.loadUrl("https://login.example/index.php?source=chessmovesapp");
        return inflate;
    }
}
