/*
 * Tells whether an error code equals the resource entry name of one of nine known error strings.
 * The name list is built from resources on the first call, then cached in a static field and
 * reused, so the context matters only on that first call.
 */
package com.veldetia.smpl.support;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

import lk.digimore.fwd.smpl.R;

public final class ErrorCodeChecker {
  private static ArrayList<String> pendingNames = null;
  private static ArrayList<String> errorNames = null;

  public static boolean isKnownError(Context context, String errorCode) {
    // collect existing error names from resources once
    if (errorNames == null) {
      Resources resources = context.getApplicationContext().getResources();

      // Entry names are resource identifiers, not translated text, so matching is exact,
      // case-sensitive and independent of locale.
      errorNames = new ArrayList<String>();
      errorNames.add(resources.getResourceEntryName(R.string.err_invalid_params));
      errorNames.add(resources.getResourceEntryName(R.string.err_not_auth));
      errorNames.add(resources.getResourceEntryName(R.string.err_invalid_account));
      errorNames.add(resources.getResourceEntryName(R.string.err_invalid_product));
      errorNames.add(resources.getResourceEntryName(R.string.err_old_client));
      errorNames.add(resources.getResourceEntryName(R.string.err_not_whitelisted));
      errorNames.add(resources.getResourceEntryName(R.string.err_not_prepaid));
      errorNames.add(resources.getResourceEntryName(R.string.err_not_postpaid));
      errorNames.add(resources.getResourceEntryName(R.string.err_not_fwd));
    }

    // check for existence in list only
    return errorNames.contains(errorCode);
  }
}
