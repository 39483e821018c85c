/*
 * Sits ahead of the other converters registered with Retrofit: for each response type it fetches
 * the next converter through nextResponseBodyConverter and wraps it.
 */
package com.veldetia.smpl.net;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

// Converts an empty response body to null instead of handing it to the next converter
public final class NullOnEmptyConverterFactory extends Converter.Factory {
    @Override
    public final Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        return new Converter<ResponseBody, Object>() {
            @Override
            public final Object convert(ResponseBody value) throws IOException {
                // Only a declared length of zero counts; OkHttp reports an unknown length as -1,
                // and such a body still goes to the delegate.
                return value.contentLength() == 0L ? null : delegate.convert(value);
            }
        };
    }
}
