package com.melririx.rogue;

import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Used for handling In App Purchases.
 */
public class WebKitActivity extends Activity
  {
	private WebView m_WebView;
	private OurWebViewClient m_WebViewClient;
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
      {
        boolean bEvtHandled;
        // The hardware back key always leaves with RESULT_OK and never walks web history; only
        // backHandler does that.
        if (keyCode == KeyEvent.KEYCODE_BACK)
          {
            returnToGame();
            bEvtHandled = true;
          }
        else
          {
            bEvtHandled = super.onKeyDown(keyCode, event);
          }

        return bEvtHandled;
      }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
      {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.webbrowser);
        setProgressBarVisibility(true);

        m_WebViewClient = new OurWebViewClient();

        m_WebView = (WebView) findViewById(R.id.webview);

        // Enable Javascript and non-zoomed viewport:
        m_WebView.getSettings().setJavaScriptEnabled(true);
        m_WebView.getSettings().setBuiltInZoomControls(true);
        m_WebView.getSettings().setUseWideViewPort(true);
        m_WebView.getSettings().setLoadWithOverviewMode(true);
        final Activity activity = this;

        m_WebView.setWebChromeClient(new WebChromeClient() 
          {
            public void onProgressChanged(android.webkit.WebView view, int progress)
              {
                // Progress arrives as 0 to 100 but the window bar runs 0 to 10000, so 45 becomes
                // 4500 and 100 becomes 10000, the full bar.
                activity.setProgress(progress * 100);
              }
          });

        String uas = m_WebView.getSettings().getUserAgentString();
        // Newline characters are stripped from the default user agent before it is set back on the
        // view.
        String uas2 = uas.replaceAll("\n", "");
        m_WebView.getSettings().setUserAgentString(uas2);

        m_WebView.setWebViewClient(m_WebViewClient);

        // These extras are read without defaults, so the caller must supply all three.
        String url = getIntent().getStringExtra("url");
        String sReturnToGameLabel = getIntent().getStringExtra("sReturnToGameLabel");
        String sBackLabel = getIntent().getStringExtra("sBackLabel");

        Button ReturnToGameButton = (Button) findViewById(R.id.ReturnToGameButton);
        ReturnToGameButton.setText(sReturnToGameLabel);

        Button BackButton = (Button) findViewById(R.id.BackButton);
        BackButton.setText(sBackLabel);

        m_WebView.loadUrl(url);
      }

    private class OurWebViewClient extends WebViewClient
      {
        @Override
        public boolean shouldOverrideUrlLoading(WebView pView, String sUrl)
          {
            if (sUrl.startsWith("rogue://"))
              {
                URI pUri;
                try 
                  { pUri = new URI(sUrl); }
                catch (URISyntaxException e)
                  { 
                    RogueActivity.Log_e(e, "[OurWebViewClient] Error parsing URL");
                    // A malformed rogue URL is logged and dropped, and returning true keeps the
                    // view from loading it.
                    return true; 
                  }

                final String host = pUri.getHost();

                if (host.equals("InAppPurchase"))
                  {
                    // The parameters are read from the full URL's query string and passed on under
                    // renamed keys, so payment_method becomes PaymentMethod and so on for the
                    // caller.
                    final UrlQuerySanitizer pQuery = new UrlQuerySanitizer(sUrl);

                    final String strPaymentMethod = pQuery.getValue("payment_method");
                    final String strCatalogItemOfferName = pQuery.getValue("catalog_item_offer_name");
                    final String strUserID = pQuery.getValue("user_id");
                    final String strCatalogEdition = pQuery.getValue("catalog_edition");

                    // Log the purchase parameters for debugging:
                    RogueActivity.Log_d("[OurWebViewClient] payment_method: %s", strPaymentMethod);
                    RogueActivity.Log_d("[OurWebViewClient] catalog_item_offer_name: %s", strCatalogItemOfferName);
                    RogueActivity.Log_d("[OurWebViewClient] user_id: %s", strUserID);
                    RogueActivity.Log_d("[OurWebViewClient] catalog_edition: %s", strCatalogEdition);

                    final Intent pIntent = new Intent();
                    pIntent.putExtra("PaymentMethod", strPaymentMethod);
                    pIntent.putExtra("CatalogItemOfferName", strCatalogItemOfferName);
                    pIntent.putExtra("UserID", strUserID);
                    pIntent.putExtra("CatalogEdition", strCatalogEdition);

                    // The result is set before finish so that it reaches the calling activity.
                    setResult(RESULT_BUY_ITEM, pIntent);
                    finish();
                  }
              }
            else
              {
                // Other links load in this same view, and returning true reports that the
                // navigation is already handled.
                pView.loadUrl(sUrl);
              }

            return true;
          }
      }

    public void returnToGameClickHandler(View v)
      { returnToGame(); }

    public void returnToGame()
      {
        // The result intent is empty, so RESULT_OK tells the caller the page closed without a
        // purchase.
        final Intent pIntent = new Intent();
        setResult(RESULT_OK, pIntent);
        finish();
      }

    // Route the back button to the web browser:
    public void backHandler(View v)
      { 
        // Steps back in page history while there is any, and only leaves for the game once none
        // remains.
        if (m_WebView.canGoBack())
          { m_WebView.goBack(); }
        else
          { returnToGame(); }
      }

    //------------------------------------------------------------------------------------------
    // Result values for inter-Activity communication:
    //------------------------------------------------------------------------------------------

    public static final int RESULT_BUY_ITEM = 2;
  }
