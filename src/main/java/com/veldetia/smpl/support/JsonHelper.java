package com.veldetia.smpl.support;

import com.veldetia.smpl.interaction.InteractionModels;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Type;

/**
 * The Class JsonHelper.
 * Holds utility methods used for JSON manipulation and conversion.
 */
public final class JsonHelper {

	/**
	 * Parses the specified json string into a type of the specified class.
	 *
	 * @param gson the GSON object
	 * @param json the json string to parse
	 * @param classOfT the specified class of T
	 * @param <T> the generic type
	 * @return an object of type T from the string.
	 * @throws WrappedException in case there was an error parsing the json.
	 */
	public static <T> T fromJson(final Gson gson, final String json, final Class<T> classOfT)
			throws WrappedException {
		T result;
		try {
			// Any exception from Gson, including malformed-JSON errors, is caught here so callers
			// only ever see WrappedException with the original as its cause.
			result = gson.fromJson(json, classOfT);
		} catch (final Exception ex) {
			// Log failure
			EventBus.getDefault().post(
                    new InteractionModels.JsonError(InteractionModels.JsonError.JsonErrorKind.FROM_JSON, json));
			// The raw JSON text is posted first and the failure second, so subscribers receive the
			// two events in that order on every parse failure.
			EventBus.getDefault().post(new InteractionModels.FailureInfo(
					Thread.currentThread().getName(), ex));
			// Nothing is returned on failure; the exception replaces a null or partial result.
			throw new WrappedException("Unable to parse from json", ex);
		}
		return result;
	}

	/**
	 * Parses the specified json string into a type of the specified type.
	 *
	 * @param gson the GSON object
	 * @param json the json string to parse
	 * @param typeOfT the specified type of T
	 * @param <T> the generic type
	 * @return an object of type T from the string.
	 * @throws WrappedException in case there was an error parsing the json.
	 */
	public static <T> T fromJson(final Gson gson, final String json, final Type typeOfT)
			throws WrappedException {
		T result;
		try {
			// Same contract as the Class overload; a Type is needed for generic targets such as
			// lists, whose element type a Class cannot carry.
			result = gson.fromJson(json, typeOfT);
		} catch (final Exception ex) {
			// Log failure
			EventBus.getDefault().post(
                    new InteractionModels.JsonError(InteractionModels.JsonError.JsonErrorKind.FROM_JSON, json));
			EventBus.getDefault().post(new InteractionModels.FailureInfo(
					Thread.currentThread().getName(), ex));
			throw new WrappedException("Unable to parse from json", ex);
		}
		return result;
	}

	/**
	 * Parses the specified object into a json string.
	 *
	 * @param gson the GSON object
	 * @param src the object to be parsed
	 * @param typeOfSrc the type of the object
	 * @return the json string of the object.
	 * @throws WrappedException in case there was an error parsing the object.
	 */
	public static String toJson(final Gson gson, final Object src,
			final Type typeOfSrc) throws WrappedException {
		String result;
		try {
			// If the serializer throws for a null src, src.toString() in the handler throws a
			// NullPointerException before either event is posted.
			result = gson.toJson(src, typeOfSrc);
		} catch (final Exception ex) {
			// Log failure
			EventBus.getDefault().post(
                    new InteractionModels.JsonError(InteractionModels.JsonError.JsonErrorKind.TO_JSON, src.toString()));
			EventBus.getDefault().post(new InteractionModels.FailureInfo(
					Thread.currentThread().getName(), ex));
			throw new WrappedException("Unable to parse to json", ex);
		}
		return result;
	}

	/**
	 * Parses the specified object into a json string.
	 *
	 * @param gson the GSON object
	 * @param src the object to be parsed
	 * @return the json string of the object.
	 * @throws WrappedException in case there was an error parsing the object.
	 */
	public static String toJson(final Gson gson, final Object src)
			throws WrappedException {
		String result;
		try {
			// Without an explicit type Gson serializes by the runtime class of src, so declared
			// generic types are not used.
			result = gson.toJson(src);
		} catch (final Exception ex) {
			// Log failure
			EventBus.getDefault().post(
                    new InteractionModels.JsonError(InteractionModels.JsonError.JsonErrorKind.TO_JSON, src.toString()));
			EventBus.getDefault().post(new InteractionModels.FailureInfo(
					Thread.currentThread().getName(), ex));
			throw new WrappedException("Unable to parse to json", ex);
		}
		return result;
	}
}
