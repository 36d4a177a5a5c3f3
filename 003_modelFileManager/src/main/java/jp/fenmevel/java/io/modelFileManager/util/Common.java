/*
 * Shared constants and one helper used across the model file code: the log level, text tokens,
 * regular expressions, byte widths of primitive types and values read from system properties. The
 * helper compares the same slice of two byte arrays.
 */
package jp.fenmevel.java.io.modelFileManager.util;

import java.util.logging.Level;

public class Common
{
    public static final Level GLOBAL_LOG_LEVEL =
            Level.INFO;

    public static final String RESOURCE_KEY_BUILD_NUMBER =
            "Product.buildNumber";

    public static final String FILE_SEARATOR =
            System.getProperty("file.separator");

    public static final String EOL =
            System.getProperty("line.separator");

    public static final String BLANK =
            "";

    public static final String SPACE =
            " ";
    
    public static final String COMMA =
            ",";
    
    public static final String DOT =
            ".";
    
    public static final String EQUAL =
            "=";

    public static final String DOUBLE_QUOTATION =
            "\"";

    public static final String REGULAR_EXPRESSION_SEQUENCE_OF_SPACE =
            "[\\s]+";
    
    /**
     * Matches a name that ends in a run of digits and captures those digits as group 1; "step0042"
     * gives "0042", while "a1b" fails because a non-digit follows the digits.
     */
    public static final String REGULAR_EXPRESSION_STEP_NUMBER_FROM_FILE_NAME =
            "^[^\\d]*([\\d]+)$";
    
    public final static int LENGTH_OF_BYTE =
            1;

    public final static int LENGTH_OF_INT =
            4;
    
    public final static int LENGTH_OF_FLOAT =
            4;

    public final static int LENGTH_OF_DOUBLE =
            8;
    
    public static final String USER_DIR =
            System.getProperty("user.dir"); 
    
    /**
     * Returns true only when both arrays are non-null and non-empty, offset is non-negative, both
     * arrays reach offset+length, and every byte in that slice is equal. A failed precondition
     * returns false instead of throwing. With valid arrays, a length of zero returns true.
     */
    public static boolean compareByteArray(byte[] arrayA, byte[] arrayB, int offset, int length)
    {
        boolean isSame = false;
        if( arrayA != null && arrayB != null && arrayA.length > 0 && arrayB.length > 0 && offset >= 0 &&
                arrayA.length >= offset+length && arrayB.length >= offset+length )
        {
            isSame = true;
            for(int i=0;i< length;i++)
            {
                if( arrayA[offset + i] != arrayB[offset + i] )
                {
                    isSame = false;
                    break;
                }
            }
        }
        return isSame;
    }
}
