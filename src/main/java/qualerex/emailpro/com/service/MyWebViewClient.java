/*
 * Intercepts link taps in a WebView. market links open directly, mailto links open a choice dialog
 * for the address, and other URLs are parsed as intents and started as browsable activities.
 * Returning true keeps the WebView from loading the URL itself; returning false lets it load
 * normally.
 */
package qualerex.emailpro.com.service;

import qualerex.emailpro.com.R;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

/**
 * Customise webView client
 *
 */
public class MyWebViewClient extends WebViewClient {
	Context context;

	public MyWebViewClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		if (url == null) return false;
		
		if (url.startsWith("market://")) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		} else if (url.startsWith("mailto:")) {
			final String sendTo = url.replaceFirst("mailto:", "").replace("%40", "@");
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			CharSequence[] items = {context.getString(R.string.send_message), context.getString(R.string.add_to_contacts)};
			alert.setTitle(sendTo);
			// The order of items, send message then add to contacts, defines the indices
			// MailtoClickListener receives.
			alert.setItems(items, new MailtoClickListener(this, sendTo));
			alert.show();
		} else {
			Intent intent;
			Log.v("WebView", url);
			try {
				// Parsing with URI_INTENT_SCHEME accepts "intent:" URIs as well as plain links. An
				// unparsable URL falls back to WebView loading.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException ex) {
				return false;
			}
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// With component and selector cleared, the intent resolves only through the system's
			// normal matching against browsable handlers.
			intent.setComponent(null);
			intent.setSelector(null);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, view.getContext().getPackageName());
			try {
				view.getContext().startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				return false;
			}

			return true;
		}
		return true;
	}
	  
	@SuppressLint("JavascriptInterface")
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
	}
}
