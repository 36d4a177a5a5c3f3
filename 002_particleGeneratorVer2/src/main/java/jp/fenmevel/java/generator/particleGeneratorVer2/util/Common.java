/*
 * Shared constants and two small helpers for the generator: the log level, resource keys, platform
 * separators, string tokens, a float tolerance, axis and triangle counts, a write threshold, a
 * thousands-grouping format, and the minimum and maximum of three ints.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.util;

import java.text.DecimalFormat;
import java.util.logging.Level;

public class Common {
	/**
	 * This is not final, so it can be changed at run time; BucketArray3D reads it only when it
	 * builds its logger, so arrays made earlier keep the old level.
	 */
	public static Level GLOBAL_LOG_LEVEL =Level.INFO;
	
	public static final String RESOURCE_KEY_PRODUCT_NAME="Product.name";
	public static final String RESOURCE_KEY_PRODUCT_VERSION="Product.version";
	public static final String RESOURCE_KEY_BUILD_NUMBER="Product.buildNumber";
	
	public static final String FILE_SEARATOR = System.getProperty("file.separator");
	public static final String EOL=System.getProperty("line.separator");
	
	public static final String BLANK = "";
	public static final String SPACE=" ";
	public static final String COMMA=",";
	public static final String DOT=".";
	public static final String TRUE="true";
	public static final String FALSE="false";
	
	public static final String REGULAR_EXPRESSION_SEQUENCE_OF_SPACE="[ ]+";
	/**
	 * BucketArray3D adds this to a scaled coordinate before truncating it, so a value a hair under
	 * a whole number still counts as that number.
	 */
	public static final float EPS = 1.0E-06f;
	
	public static final int NUMBER_OF_AXIS=3;
	
	public static final int NUMBER_OF_VERTEX_OF_TRIANGLE=3;
	
	public static final int THRESHOLD_TO_WRITE=100000;
	
	/**
	 * Groups digits in threes, e.g. 1234567 becomes "1,234,567".
	 */
	public static final DecimalFormat FORMAT_FOR_MEMORY_AMOUNT=new DecimalFormat("#,###");
	
	/**
	 * Keeps the first value on ties, since only a strictly smaller value replaces it.
	 */
	public static int min(int v1,int v2,int v3){
		int tmpMin=v1;
		if(tmpMin>v2){
			tmpMin=v2;
		}
		if(tmpMin>v3){
			tmpMin=v3;
		}
		return tmpMin;
	}
	
	public static int max(int v1,int v2,int v3){
		int tmpMax=v1;
		if(tmpMax<v2){
			tmpMax=v2;
		}
		if(tmpMax<v3){
			tmpMax=v3;
		}
		return tmpMax;
	}
}
