// Stand-in for the web-analytics library's bad-parameter error (analytics, not rebuilt).
package com.webtrends.mobile.analytics;

public class IllegalWebtrendsParameterValueException extends Exception {
    public IllegalWebtrendsParameterValueException(String message) {
        super(message);
    }
}
