/*
 * Holds shared constants: the tool's display name, a German-locale number format, the temporary
 * decryption paths and the settings file key.
 */
package util;

import java.text.NumberFormat;
import java.util.Locale;

public class Util {

    public static final String TOOL_NAME = "PES 2019 ML Tool by Robin V0.4";
    public static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(Locale.GERMAN);
    public static final String PATH_TMP_DECRYPTED = "tmp_decrypted";
    /**
     * Points inside PATH_TMP_DECRYPTED, so both values must change together.
     */
    public static final String PATH_TMP_DECRYPTED_DATA_DAT = "tmp_decrypted/data.dat";
    public static final String PATH_PROPERTIES = "config.properties";
    public static final String PROPERTY_LAST_PATH = "lastPath";

}
