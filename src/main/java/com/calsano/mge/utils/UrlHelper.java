package com.calsano.mge.utils;

import com.calsano.mge.GameSettingsManager;

public class UrlHelper {
    /**
     * Only uppercase %3A and %2F are decoded; every other escape stays as it is.
     */
    static public String decode(String p_raw) {

        String pEncodeData =
                p_raw.replaceAll("%3A", ":")
                        .replaceAll("%2F", "/");

        // In the test environment, downloads go to the internal test server
        if (GameSettingsManager.TEST_ENV) {
            pEncodeData = pEncodeData.replace("dl.example", "10.100.15.31");
        }


        return pEncodeData;
    }
}
