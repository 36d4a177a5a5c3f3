/*
 * Orders file names so that digit runs compare by value, putting "file2.dat" before "file10.dat"
 * where plain string order would not. compareFileName uses splitToBlocks to split both names into
 * alternating digit and non-digit blocks. It parses the digit blocks into ints, then compares
 * block by block until one differs.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chunk(s) of continuous characters is called a block here. This class
 * compares two file names block by block. Any numbers in blocks are assumed
 * to be numbers and compared in terms of numbers. If not numbers, blocks are
 * compared with character code.
 */
public class FileNameComparator
{
    /**
     * Matches one ASCII digit; splitToBlocks tests each character against it separately.
     */
    public static final String REGULAR_EXPRESSION_NUMBER = "[\\d]";

    /**
     * Returns only -1, 0 or 1. Null arguments throw IllegalArgumentException.
     */
    public static int compareFileName(String fileName0, String fileName1)
    {
        if (fileName0 == null || fileName1 == null) {
            throw new IllegalArgumentException();
        }

        final int RESULT_SAME = 0;
        final int RESULT_GREATER = 1;
        final int RESULT_LESS = -1;

        // eliminate trivial case
        if (fileName0.equals(fileName1)) {
            return RESULT_SAME;
        }
        if (fileName0.length() == 0 && fileName1.length() > 0) {
            return RESULT_LESS;
        }
        if (fileName0.length() > 0 && fileName1.length() == 0) {
            return RESULT_GREATER;
        }

        // prepare working arrays
        int length0 = fileName0.length();
        int length1 = fileName1.length();
        int nBlocks0 = 0;
        int nBlocks1 = 0;
        // A name of n characters splits into at most n blocks, so each array has one slot per
        // character.
        String[] blocks0 = new String[length0];
        String[] blocks1 = new String[length1];
        boolean[] isNumber0 = new boolean[length0];
        boolean[] isNumber1 = new boolean[length1];
        int[] number0 = new int[length0];
        int[] number1 = new int[length1];

        // split filenames into blocks
        nBlocks0 = splitToBlocks(fileName0, blocks0, isNumber0);
        nBlocks1 = splitToBlocks(fileName1, blocks1, isNumber1);

        // convert blocks to numbers if blocks are numbers
        int tmpResult;
        for (int i = 0; i < nBlocks0; i++) {
            if (isNumber0[i]) {
                // A block counts as a number only if parseInt succeeds. A digit run too long for
                // an int, like "99999999999", throws; the exception is caught and the block then
                // compares as text.
                isNumber0[i] = false;
                number0[i] = 0;
                try {
                    number0[i] = Integer.parseInt(blocks0[i]);
                    isNumber0[i] = true;
                }
                catch (Exception e) {
                }
            }
        }
        for (int i = 0; i < nBlocks1; i++) {
            if (isNumber1[i]) {
                isNumber1[i] = false;
                number1[i] = 0;
                try {
                    number1[i] = Integer.parseInt(blocks1[i]);
                    isNumber1[i] = true;
                }
                catch (Exception e) {
                }
            }
        }

        // compare each block
        int nBlocks = nBlocks0 < nBlocks1 ? nBlocks0 : nBlocks1;
        int result = RESULT_SAME;
        for (int i = 0; i < nBlocks; i++) {
            // Leading zeros vanish in parsing, so "f07" and "f7" tie on each block. Having the
            // same block count, they compare as 0 even though the strings differ.
            if (isNumber0[i] && isNumber1[i]) {
                if (number0[i] == number1[i]) {
                    result = RESULT_SAME;
                }
                else if (number0[i] > number1[i]) {
                    result = RESULT_GREATER;
                    break;
                }
                else if (number0[i] < number1[i]) {
                    result = RESULT_LESS;
                    break;
                }
            }
            else {
                // Reached when either block is text. String.compareTo orders by character code, so
                // "B" comes before "a", and a digit block "1" comes before a text block "a".
                tmpResult = blocks0[i].compareTo(blocks1[i]);
                if (tmpResult == 0) {
                    result = RESULT_SAME;
                }
                else if (tmpResult > 0) {
                    result = RESULT_GREATER;
                    break;
                }
                else if (tmpResult < 0) {
                    result = RESULT_LESS;
                    break;
                }
            }
        }

        // for a case all blocks are same
        if (result == RESULT_SAME) {
            if (nBlocks0 > nBlocks1) {
                result = RESULT_GREATER;
            }
            else if (nBlocks0 < nBlocks1) {
                result = RESULT_LESS;
            }
        }

        return result;
    }

    /**
     * Writes the blocks and their digit flags into the caller's arrays from index 0 and returns
     * how many were written. For "ab12c" it gives "ab", "12" and "c" with flags false, true,
     * false. The earlier checks in compareFileName ensure the name is not empty, and the final
     * write always fills one slot.
     */
    private static int splitToBlocks(
        String fileName,
        String[] blocks,
        boolean[] isNumber)
    {
        int nBlocks = 0;
        int length = fileName.length();
        Pattern pattern = Pattern.compile(REGULAR_EXPRESSION_NUMBER);
        Matcher matcher;

        StringBuffer sb = new StringBuffer();
        sb.setLength(0);
        boolean isNumberCurrent = false;
        String strCurrent;
        boolean tmpIsNumber;
        for (int i = 0; i < length; i++) {
            strCurrent = fileName.substring(i, i + 1);
            matcher = pattern.matcher(strCurrent);
            tmpIsNumber = matcher.find();

            // The first character opens a block and sets its kind. Each later character either
            // extends the block or, on a change of kind, flushes it and starts a new one.
            if (sb.length() == 0) {
                sb.append(strCurrent);
                isNumberCurrent = tmpIsNumber;
            }
            else if (isNumberCurrent == tmpIsNumber) {
                sb.append(strCurrent);
            }
            else {
                blocks[nBlocks] = sb.toString();
                isNumber[nBlocks] = isNumberCurrent;
                sb.setLength(0);
                sb.append(strCurrent);
                isNumberCurrent = tmpIsNumber;

                nBlocks++;
            }
        }
        // The last block is still in the buffer when the loop ends, so it is flushed here.
        blocks[nBlocks] = sb.toString();
        isNumber[nBlocks] = isNumberCurrent;
        sb.setLength(0);

        nBlocks++;

        return nBlocks;
    }
}
