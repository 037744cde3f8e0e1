package app.parse;

import input.ComparisonUtils;
import app.style.StyleSpec;
import output.ResultSink;

/**
 * Pairs decoding a value with writing it to a sink; getStyle describes those values.
 */
public interface ResultReader {

    /**
     * Reads a value using the given decoder.
     */
    Object read(ComparisonUtils decoder);

    /**
     * Writes the value to the sink.
     */
    void apply(ResultSink sink, Object result);

    /**
     * The StyleSpec describing the values of this reader.
     */
    StyleSpec getStyle();
}
