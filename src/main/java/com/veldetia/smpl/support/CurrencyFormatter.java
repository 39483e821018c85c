package com.veldetia.smpl.support;

import android.annotation.SuppressLint;
import android.content.Context;

import com.veldetia.smpl.event.DeviceEvent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import lk.digimore.fwd.smpl.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Currency specific formatting utility.
 */
public class CurrencyFormatter {

  // cached formats, reloaded when the locale changes
  private static DecimalFormat currencyFormat;
  private static DecimalFormat wholeCurrencyFormat;
  private static NumberFormat decimalFormat;

  // proper singleton requires volatile and synchronized as well
  @SuppressLint("StaticFieldLeak")
  private static volatile CurrencyFormatter instance;

  private final Context appContext;

  /**
   * Static formatters are null until the first getInstance call; any format method called before
   * that throws NullPointerException.
   */
  private CurrencyFormatter(Context context) {
    appContext = context.getApplicationContext();

    loadFormats();

    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
  }

  // proper singleton requires an extra check as well
  public static CurrencyFormatter getInstance(Context context) {
    CurrencyFormatter localRef = instance;
    if (localRef == null) {
      synchronized (CurrencyFormatter.class) {
        localRef = instance;
        if (localRef == null) {
          instance = localRef = new CurrencyFormatter(context);
        }
      }
    }

    return localRef;
  }

  // reformat currency when locale changes
  @Subscribe
  public void onEvent(DeviceEvent event) {
    if (DeviceEvent.DeviceEventType.LOCALE_CHANGED.equals(event.type)) {
      loadFormats();
    }
  }

  /**
   * Formats the float according to currency formatting rules.
   *
   * @param value
   *    numeric value
   *
   * @return formatted numeric value in currency context
   */
  public static String formatCurrency(float value) {
    // DecimalFormat is not thread-safe, and this shared instance has no locking.
    return currencyFormat.format(value);
  }

  /**
   * Formats whole currency according to formatting rules.
   *
   * @param value
   *    numeric value
   *
   * @return formatted numeric value in currency context
   */
  public static String formatWholeCurrency(float value) {
    return wholeCurrencyFormat.format(value);
  }

  /**
   * Formats the float according to regular formatting rules.
   *
   * @param value
   *    numeric value
   *
   * @return formatted decimal value
   */
  public static String formatDecimal(float value) {
    return decimalFormat.format(value);
  }

  private void loadFormats() {
    // localise currency formatting a bit further
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
    symbols.setCurrencySymbol(appContext.getResources().getString(R.string.currency));

    currencyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();
    currencyFormat.setDecimalFormatSymbols(symbols);
    // Rounds to at most two decimals; with the default locale currency pattern, 12.5 typically
    // prints as "12.50".
    currencyFormat.setMaximumFractionDigits(2);

    wholeCurrencyFormat = (DecimalFormat) DecimalFormat.getCurrencyInstance();
    wholeCurrencyFormat.setDecimalFormatSymbols(symbols);
    // Zero fraction digits rounds to a whole amount, e.g. 12.5 prints without decimals, using
    // half-even rounding.
    wholeCurrencyFormat.setMaximumFractionDigits(0);

    decimalFormat = NumberFormat.getNumberInstance();
    decimalFormat.setMaximumFractionDigits(2);
    // Fixed two decimals: 3 prints as "3.00".
    decimalFormat.setMinimumFractionDigits(2);
  }
}
