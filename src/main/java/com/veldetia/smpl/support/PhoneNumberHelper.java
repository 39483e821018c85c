package com.veldetia.smpl.support;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import lk.digimore.fwd.smpl.R;

/**
 * General utility methods for phone number handling.
 *
 */
public final class PhoneNumberHelper {

	/**
	 * invalid phone number.
	 */
	public static final String INVALID = "com.veldetia.smpl.util.PhoneNumberHelper.INVALID";

	/**
	 * Normalize a phone number string and return it as the country calling
	 * code followed by the national number.
	 * If the phone number is not valid, then return INVALID. Google libphone
	 * library is used for normalization.
	 *
	 * @param context
	 *            the current context
	 * @param phoneNumber
	 *            the phone number
	 * @return the normalized phone number as a String
	 */
	public static String normalizeNumber(final Context context,
			final String phoneNumber) {
		String result;
		try {
			final String defaultCountry = context.getApplicationContext()
					.getResources().getString(R.string.iso_country_code);
			final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			final Phonenumber.PhoneNumber numberProto = new Phonenumber.PhoneNumber();

			// parse walks the library's own steps: extension, country code, national prefix and
			// length checks; any failure ends in INVALID through the catch below.
			phoneUtil.parse(phoneNumber, defaultCountry, numberProto);
			final PhoneNumberUtil.PhoneNumberType numberType = phoneUtil.getNumberType(numberProto);

			// Checking validity of the number for the default region after the normalization
			final boolean isValidForRegion = phoneUtil.isValidNumberForRegion(numberProto, defaultCountry);
			// Only mobile, fixed-line and fixed-line-or-mobile numbers are accepted; other types
			// give INVALID even when the number is valid for the region.
			final boolean isAcceptedType = PhoneNumberUtil.PhoneNumberType.MOBILE.equals(numberType)
					|| PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE.equals(numberType)
					|| PhoneNumberUtil.PhoneNumberType.FIXED_LINE.equals(numberType);
			final boolean isValid = isValidForRegion && isAcceptedType;

			if (isValid) {
				// The output is the calling code followed directly by the national number with no
				// separator, e.g. 94 and 771234567 give "94771234567".
				result = String.valueOf(numberProto.getCountryCode())
						+ String.valueOf(numberProto.getNationalNumber());
			} else {
				result = INVALID;
			}

		} catch (final NumberParseException e) {
			e.printStackTrace();
			result = INVALID;
		}
		return result;
	}
}
