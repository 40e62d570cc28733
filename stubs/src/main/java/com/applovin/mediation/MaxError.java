// Stand-in for the AppLovin MAX error type.
package com.applovin.mediation;

public interface MaxError {
    /** The code of a load that found no ad to serve. */
    int NO_FILL = 204;

    int getCode();

    String getMessage();
}
