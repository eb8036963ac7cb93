package com.WelvaRio.yahabibaalqolbi.jagoandevelopers;

import android.content.Context;
import android.widget.Toast;

public class Market239419 {
	public void runIntent(Context context) {
		Context appContext = context.getApplicationContext();
		String appLink = appContext.getResources().getString(R.string.Market239419_sublink);
		if (StoreHelper.isAmazon()) {
			String pname = StoreHelper.extractPackageName(appLink);
			// With an empty package name no link is opened and a toast is shown instead.
			if (pname.length() > 0) {
				String marketUriString = "amzn://apps/" + pname;
				String fallbackLink = "http://www.amazon.com/gp/mas/dl/" + pname;
				StoreHelper.openMarketLink(context, marketUriString, fallbackLink);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreHelper.isCustomStore()) {
			String marketUriString = StoreHelper.getCustomStoreLink(context, appLink);
			if (marketUriString != null && !marketUriString.equals(""))
				StoreHelper.openMarketLink(context, marketUriString, marketUriString);
		} else {
			String fallbackLink;
			if (appLink.startsWith("details?") || appLink.startsWith("developer?"))
				fallbackLink = "http://play.google.com/store/apps/" + appLink;
			else if (appLink.startsWith("dev?"))
				fallbackLink = "https://play.google.com/store/apps/" + appLink;
			else
				fallbackLink = "http://play.google.com/store/" + appLink;
			StoreHelper.openMarketLink(context, "market://" + appLink, fallbackLink);
		}
	}
}
