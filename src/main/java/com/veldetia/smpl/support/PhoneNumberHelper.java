package com.veldetia.smpl.support;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonemetadata;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;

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

			// The null check and the 250-character limit are done before parsing; both end in
			// INVALID through the catch below.
			if (phoneNumber == null) {
				throw new NumberParseException(
						NumberParseException.ErrorType.NOT_A_NUMBER,
						"The phone number supplied was null.");
			} else if (phoneNumber.length() > 250) {
				throw new NumberParseException(
						NumberParseException.ErrorType.TOO_LONG,
						"The string supplied was too long to parse.");
			}

			final StringBuilder nationalNumber = new StringBuilder();
			final String numberToParse = phoneNumber.toString();
			// The RFC 3966 ";phone-context=" form puts a leading "+" prefix first, then the text
			// between "tel:" (or the start) and the context marker.
			int indexOfPhoneContext = numberToParse.indexOf(";phone-context=");
			if (indexOfPhoneContext >= 0) {
				final int phoneContextStart = indexOfPhoneContext
						+ ";phone-context=".length();
				// If the phone context contains a phone number prefix, we need
				// to capture it, whereas domains will be ignored.
				if (phoneContextStart < numberToParse.length() - 1
						&& numberToParse.charAt(phoneContextStart) == '+') {
					// Additional parameters might follow the phone context. If
					// so, we will remove them here because the
					// parameters after phone context are not important for
					// parsing the phone number.
					final int phoneContextEnd = numberToParse.indexOf(';',
							phoneContextStart);
					// Any parameters after the context prefix, starting at the next ';', are
					// dropped.
					if (phoneContextEnd > 0) {
						nationalNumber.append(numberToParse.substring(
								phoneContextStart, phoneContextEnd));
					} else {
						nationalNumber.append(numberToParse
								.substring(phoneContextStart));
					}

				}

				// Now append everything between the "tel:" prefix and the
				// phone-context. This should include the national number, an
				// optional extension or isdn-subaddress component. Note we
				// also handle the case when "tel:" is missing. In that case,
				// we append everything from the beginning.
				final int indexOfRfc3966Prefix = numberToParse
						.indexOf("tel:");
				final int indexOfNationalNumber = (indexOfRfc3966Prefix >= 0) ? indexOfRfc3966Prefix
						+ "tel:".length()
						: 0;
						nationalNumber.append(numberToParse.substring(
								indexOfNationalNumber, indexOfPhoneContext));
			} else {
				// Extract a possible number from the string passed in (this
				// strips leading characters that could not be the start of a
				// phone number.)
				final Matcher startMatcher = PhoneNumberUtil.c.matcher(numberToParse);
				CharSequence extractedNumber;
				if (startMatcher.find()) {
					extractedNumber = numberToParse.subSequence(
							startMatcher.start(), numberToParse.length());
					// Cut the number where each of the two end patterns matches.
					final Matcher firstCutMatcher = PhoneNumberUtil.e.matcher(extractedNumber);
					if (firstCutMatcher.find()) {
						extractedNumber = extractedNumber.subSequence(0,
								firstCutMatcher.start());
					}
					final Matcher secondCutMatcher = PhoneNumberUtil.d.matcher(extractedNumber);
					if (secondCutMatcher.find()) {
						extractedNumber = extractedNumber.subSequence(0,
								secondCutMatcher.start());
					}
				} else {
					extractedNumber = "";
				}
				nationalNumber.append(extractedNumber);
			}

			// Delete the isdn-subaddress and everything after it if it is
			// present.
			final int indexOfIsdn = nationalNumber.indexOf(";isub=");
			// The check is > 0, not >= 0, so a ";isub=" at the very start is not removed.
			if (indexOfIsdn > 0) {
				nationalNumber.delete(indexOfIsdn, nationalNumber.length());
			}

			if (!PhoneNumberUtil.a((CharSequence) nationalNumber)) {
				throw new NumberParseException(
						NumberParseException.ErrorType.NOT_A_NUMBER,
						"The string supplied did not seem to be a phone number.");
			}

			// The default region must be valid unless the number starts with a plus sign.
			final boolean hasPlusOrIDD = phoneUtil.a(defaultCountry) || nationalNumber.length() != 0 && PhoneNumberUtil.b.matcher(nationalNumber).lookingAt() ? true : false;

			if (!hasPlusOrIDD) {
				throw new NumberParseException(
						NumberParseException.ErrorType.INVALID_COUNTRY_CODE,
						"Missing or invalid default region.");
			}

			// Extract the extension, if any.
			final String potentialCountryCode = PhoneNumberUtil.b(nationalNumber);
			if (potentialCountryCode.length() > 0) {
				if (potentialCountryCode == null) {
					throw new NullPointerException();
				}
				// A non-empty extension is recorded on the proto before country-code extraction.
				numberProto.d = true;
                numberProto.e = potentialCountryCode;
			}
			Phonemetadata.PhoneMetadata regionMetadata = phoneUtil
					.b(defaultCountry);
			final StringBuilder normalizedNationalNumber = new StringBuilder();
            int countryCode;
			try {
				countryCode = phoneUtil.a(nationalNumber,
						regionMetadata,
                        normalizedNationalNumber, numberProto);
			} catch (final NumberParseException nnpe) {
				final Matcher matcher = PhoneNumberUtil.b.matcher(
						nationalNumber);
				// Only an invalid-country-code error with a leading plus is retried without the
				// plus; any other error is rethrown.
				if (nnpe.a == NumberParseException.ErrorType.INVALID_COUNTRY_CODE
						&& matcher.lookingAt()) {
					// Strip the plus-char, and try again.
					countryCode = phoneUtil.a(nationalNumber
							.substring(matcher.end()), regionMetadata,
                            normalizedNationalNumber, numberProto);
					if (countryCode == 0) {
						throw new NumberParseException(
								NumberParseException.ErrorType.INVALID_COUNTRY_CODE,
								"Could not interpret numbers after plus-sign.");
					}
				} else {
					throw new NumberParseException(nnpe.a, nnpe.getMessage());
				}
			}
			if (countryCode != 0) {
				final List<String> regionCodes = phoneUtil.h.get(countryCode);
				final String phoneNumberRegion;
				if (regionCodes == null) {
					// Unknown region
					phoneNumberRegion = "ZZ";
				} else {
					// When several regions share a calling code, the first in the list is used to
					// choose metadata.
					phoneNumberRegion = regionCodes.get(0);
				}
				if (!phoneNumberRegion.equals(defaultCountry)) {
					regionMetadata = phoneUtil.a(countryCode,
							phoneNumberRegion);
				}
			} else {
				// If no extracted country calling code, use the region
				// supplied
				// instead. The national number is just the normalized version
				// of
				// the number we were given to parse.
				normalizedNationalNumber.append(PhoneNumberUtil
						.a(nationalNumber));
				if (defaultCountry != null) {
					numberProto.a(regionMetadata.l);
				}
			}
			// National numbers under 2 digits are rejected both before and after the national
			// prefix is stripped.
			if (normalizedNationalNumber.length() < 2) {
				throw new NumberParseException(
						NumberParseException.ErrorType.TOO_SHORT_NSN,
						"The string supplied is too short to be a phone number.");
			}

			if (regionMetadata != null) {
				final StringBuilder carrierCode = new StringBuilder();
				final StringBuilder potentialNationalNumber = new StringBuilder(
						normalizedNationalNumber);
				phoneUtil.a(potentialNationalNumber, regionMetadata, carrierCode);
				final int validationResult = PhoneNumberUtil
						.a(potentialNationalNumber, regionMetadata);
				// Use the stripped number unless its length test gives one of
				// these results.
				if ((validationResult != PhoneNumberUtil.ValidationResult.d) &&
						(validationResult != PhoneNumberUtil.ValidationResult.b) &&
						(validationResult != PhoneNumberUtil.ValidationResult.e)) {
					normalizedNationalNumber.setLength(0);
					normalizedNationalNumber.append(potentialNationalNumber);
				}
			}

			final int lengthOfNationalNumber = normalizedNationalNumber.length();
			if (lengthOfNationalNumber < 2) {
				throw new NumberParseException(
						NumberParseException.ErrorType.TOO_SHORT_NSN,
						"The string supplied is too short to be a phone number.");
			}
			// More than 17 digits is rejected; this also keeps the parseLong below within range.
			if (lengthOfNationalNumber > 17) {
				throw new NumberParseException(
						NumberParseException.ErrorType.TOO_LONG,
						"The string supplied is too long to be a phone number.");
			}

			PhoneNumberUtil
					.a(normalizedNationalNumber, numberProto);

			final long mobileNumber = Long.parseLong(normalizedNationalNumber
                    .toString());
			numberProto.b = true;
			numberProto.c = mobileNumber;

			final int countryCode2 = numberProto.a;
			final List<String> regionCodes2 = phoneUtil.h.get(countryCode2);
			String regionCode = null;
			if (regionCodes2 == null) {
				PhoneNumberUtil.a.log(Level.INFO, "Missing/invalid country_code ("
						+ countryCode2 + ")");
			} else if (regionCodes2.size() == 1) {
				regionCode = regionCodes2.get(0);
			} else {
				regionCode = phoneUtil.a(numberProto,
						regionCodes2);
			}
			final Phonemetadata.PhoneMetadata metadata = phoneUtil.a(
                    numberProto.a,
					regionCode);
			PhoneNumberUtil.PhoneNumberType numberType;
			if (metadata == null) {
				numberType = PhoneNumberUtil.PhoneNumberType.UNKNOWN;
			} else {
				numberType = phoneUtil.a(
						PhoneNumberUtil.a(numberProto),
						metadata);
			}

			// Checking validity of the number for the default region after the normalization
			countryCode = numberProto.a;
			final Phonemetadata.PhoneMetadata regionMetadata2 = phoneUtil.a(
					countryCode, defaultCountry);
			final boolean isValidForRegion;
			if (regionMetadata2 != null) {
				// For any region other than "001", validity also requires the number's calling
				// code to equal the default region's.
				if (!"001".equals(defaultCountry)) {
					final Phonemetadata.PhoneMetadata metadata3 = phoneUtil
							.b(defaultCountry);
					if (metadata3 == null) {
						throw new IllegalArgumentException("Invalid region code: "
								+ defaultCountry);
					}
					if (countryCode != metadata3.l) {
						isValidForRegion = false;
					} else {
						isValidForRegion = phoneUtil.a(
								PhoneNumberUtil.a(numberProto), regionMetadata2)
								!= PhoneNumberUtil.PhoneNumberType.UNKNOWN;
					}
				} else {
					isValidForRegion = phoneUtil.a(
							PhoneNumberUtil.a(numberProto), regionMetadata2)
							!= PhoneNumberUtil.PhoneNumberType.UNKNOWN;
				}
			} else {
				isValidForRegion = false;
			}
			// Only mobile, fixed-line and fixed-line-or-mobile numbers are accepted; other types
			// give INVALID even when the number is valid for the region.
			final boolean isAcceptedType = PhoneNumberUtil.PhoneNumberType.MOBILE.equals(numberType)
					|| PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE.equals(numberType)
					|| PhoneNumberUtil.PhoneNumberType.FIXED_LINE.equals(numberType);
			final boolean isValid = isValidForRegion && isAcceptedType;

			if (isValid) {
				// The output is the calling code followed directly by the national number with no
				// separator, e.g. 94 and 771234567 give "94771234567".
				result = String.valueOf(numberProto.a)
						+ String.valueOf(numberProto.c);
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
