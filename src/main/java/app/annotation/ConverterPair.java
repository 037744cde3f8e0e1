/*
 * Immutable pair that holds a ConverterType together with a PageSpeedCallback, both set once by
 * the constructor and exposed as public final fields.
 */
package app.annotation;

import app.pagespeed.PageSpeedCallback;

import conversion.ConverterType;

public final class ConverterPair {

    public final ConverterType converterType;

    public final PageSpeedCallback converter;

    public ConverterPair(ConverterType converterType, PageSpeedCallback converter) {
        this.converterType = converterType;
        this.converter = converter;
    }
}
