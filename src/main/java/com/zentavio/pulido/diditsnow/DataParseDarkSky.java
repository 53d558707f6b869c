/*
 * Fixed pair of report time in Unix seconds and snow accumulated in inches.
 */
package com.zentavio.pulido.diditsnow;

public class DataParseDarkSky {
    final long dateTimeInSec;
    final double snowAccumInch;

    public DataParseDarkSky(Long myDateTimeInSec, double myCurrAccumSnowInch) {
        dateTimeInSec = myDateTimeInSec;
        snowAccumInch = myCurrAccumSnowInch;
    }
}
