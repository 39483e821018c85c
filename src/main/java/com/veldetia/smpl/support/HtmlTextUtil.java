/*
 * Static text helpers: one masks every ASCII digit with X and turns null into an empty string, the
 * other parses HTML into a Spanned, using the legacy-mode overload on Android N and later.
 */
package com.veldetia.smpl.support;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlTextUtil {

	public static String replaceDigitsWithX(String text) {
		return (text == null) ? "" : text.replaceAll("[0-9]", "X");
	}

	public static Spanned toSpanned(String htmlText) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(htmlText);
	}

}
