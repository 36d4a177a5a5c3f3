package jp.fenmevel.java.generator.ParticleEditor.util;

import java.text.DecimalFormat;

/**
 * parse numerical format
 * 
 * INT   : "int, length",        ex) "int, 15"    : int format with length 15
 * FLOAT : "float, length, ld",  ex) "float, 15,6": float format with length 15 and 6 digits under zero 
 * DOUBLE: "double, length, ld", ex) "double, 15,6": double format with length 15 and 6 digits under zero 
 * 
 */
public class CustomNumberFormat {
	
	////////////////////// Constants //////////////////////
	/** Invalid numerical data type */
	public static int NUMERICAL_TYPE_INVALID = 0;
	/** Integral(int) data type */
	public static int NUMERICAL_TYPE_INT     = 100;
	/** 32bit floating point(float) data type */
	public static int NUMERICAL_TYPE_FLOAT   = 200;
	/** 64bit floating point (double) data type */
	public static int NUMERICAL_TYPE_DOUBLE  = 300;
	
	private static String LABEL_INT    = "int";     // DO NOT CHANGE IT!!
	private static String LABEL_FLOAT  = "float";   // DO NOT CHANGE IT!!
	private static String LABEL_DOUBLE = "double";  // DO NOT CHANGE IT!!
	
	private static final int MAX_DECIMAL_DIGITS = 15;
	
	/**
	 * Indexed by decimal-digit count for 1 to 14; index 0 holds the 15-decimal pattern instead.
	 * These instances are shared by every CustomNumberFormat object.
	 */
	private static final DecimalFormat[] FORMATS_FLOAT = new DecimalFormat[] {
		new DecimalFormat( "0.000000000000000" ),
		new DecimalFormat( "0.0"               ),
		new DecimalFormat( "0.00"              ),
		new DecimalFormat( "0.000"             ),
		new DecimalFormat( "0.0000"            ),
		new DecimalFormat( "0.00000"           ),
		new DecimalFormat( "0.000000"          ),
		new DecimalFormat( "0.0000000"         ),
		new DecimalFormat( "0.00000000"        ),
		new DecimalFormat( "0.000000000"       ),
		new DecimalFormat( "0.0000000000"      ),
		new DecimalFormat( "0.00000000000"     ),
		new DecimalFormat( "0.000000000000"    ),
		new DecimalFormat( "0.0000000000000"   ),
		new DecimalFormat( "0.00000000000000"  ),
	};
	
	private static final DecimalFormat FORMAT_INT    = new DecimalFormat("0");
	
	
	private boolean _isAvailable;
	private DecimalFormat _decimalFormat;
	private int _numericalType;
	private int _nDigits;
	private int _nDecimalDigits;
	
	/**
	 * Every format call reuses this buffer, so one instance must not be used from two threads at
	 * once.
	 */
	private StringBuffer _buffer;
	
	/**
	 * Constructor : init with data format
	 * 
	 * @param format data format String
	 */
	public CustomNumberFormat(final String format) {
		init(format);
	}
	
	/**
	 * Initializer
	 * 
	 * @param format data format String
	 */
	private void init(final String format) {
    	_isAvailable = false;
    	
        if( format != null ) {
        	
        	// The prefix test only picks the branch. The trimmed first field must still equal the
        	// label exactly, so "integer,5" is rejected. Extra comma fields are ignored.
        	if( format.startsWith(LABEL_INT) ) {
        		///// INT format //////////
        		String[] formatSplit = format.split(",");
        		
        		if( formatSplit != null && formatSplit.length >= 2 ) {
        			
        			String strType = formatSplit[0].trim();
        			String strLength = formatSplit[1].trim();
        			
        			boolean flgType = false;
        			boolean flgLength = false;
        			
        			int length = 0;
        			
        			if( strType != null && strType.equals(LABEL_INT) ) {
        				flgType = true;
        			}
        			
        			// A non-numeric or non-positive length leaves the instance unavailable instead
        			// of throwing.
        			try{
        				length = Integer.parseInt( strLength );
        				if( length > 0 ) flgLength = true;
        			}catch( Exception exception ) {
        				
        			}
        			
        			if( flgType && flgLength ) {
        				
        				_isAvailable    = true;
        				_decimalFormat  = FORMAT_INT;
        				
        				_numericalType  = NUMERICAL_TYPE_INT;
        				_nDigits        = length;
        				_nDecimalDigits = 0;
        			}
        		}
        	}else if( format.startsWith(LABEL_FLOAT) || format.startsWith(LABEL_DOUBLE) ) {
        		///// FLOAT and DOUBLE format //////////
        		String[] formatSplit = format.split(",");
        		
        		if( formatSplit != null && formatSplit.length >= 3 ) {
        			
        			String strType = formatSplit[0].trim();
        			String strTotalLength = formatSplit[1].trim();
        			String strDecimalLength = formatSplit[2].trim();
        			
        			boolean flgType = false;
        			boolean flgTotalLength = false;
        			boolean flgDecimalLength = false;
        			
        			int totalLength = 0;
        			int decimalLength = 0;
        			
        			if( strType != null && 
        				( strType.equals(LABEL_FLOAT) || strType.equals(LABEL_DOUBLE) ) ) {
        				flgType = true;
        			}
        			
        			try{
        				totalLength = Integer.parseInt( strTotalLength );
        				if( totalLength > 0 ) flgTotalLength = true;
        			}catch( Exception exception ) {
        				
        			}
        			
        			try{
        				decimalLength = Integer.parseInt( strDecimalLength );
        				if( decimalLength >= 0 ) {
        					flgDecimalLength = true;
        					
        					// Counts of 15 or more are stored as 15, so they select the 15-decimal
        					// pattern at index 0 of FORMATS_FLOAT. A count of 0 uses the integer pattern.
        					if( decimalLength >= 15 ) decimalLength = MAX_DECIMAL_DIGITS;
        				}
        				
        			}catch( Exception exception ) {
        				
        			}
        			
        			if( flgType && flgTotalLength && flgDecimalLength ) {
        				
        				_isAvailable    = true;
        				_decimalFormat  = ( decimalLength == 0 ) ? FORMAT_INT : FORMATS_FLOAT[ decimalLength % MAX_DECIMAL_DIGITS ];
        				
        				if( strType.equals(LABEL_FLOAT) ){
        					_numericalType = NUMERICAL_TYPE_FLOAT;
        				}else if( strType.equals(LABEL_DOUBLE) ){
        					_numericalType = NUMERICAL_TYPE_DOUBLE;
        				}
        				
        				_nDigits        = totalLength;
        				_nDecimalDigits = decimalLength;
        			}
        		}
        	}
        }
        
        // Only a valid format gets a buffer, so callers must check isAvailable() before any format
        // call.
        if( _isAvailable ) {
        	_buffer = new StringBuffer();
        }
	}

	////////// Static methods //////////
	/**
	 * Get INT data format String
	 * 
	 * @param length format length
	 * @return data format String
	 */
    public static String getFomatForInt( final int length ) {
    	// Returns null for a non-positive length. The output has no spaces, which init accepts
    	// because it trims each field.
    	String format = null;
    	
    	if( length > 0 ) {
    		format = LABEL_INT+","+length;
    	}
    	
    	return format;
    }
    
	/**
	 * Get FLOAT data format String
	 * 
	 * data format String : "float, <totalLength>, <decimalLength>"
	 * 
	 * @param totalLength format length
	 * @param decimalLength number of decimal digits
	 * @return data format String
	 */
    public static String getFomatForFloat( final int totalLength, final int decimalLength ) {
    	String format = null;
    	
    	// Returns null when either argument is out of range. Decimal counts of 15 or more pass
    	// here and are folded to 15 when parsed.
    	if( totalLength > 0 && decimalLength >= 0 ) {
    		format = LABEL_FLOAT+","+totalLength+","+decimalLength;
    	}
    	
    	return format;
    }

	/**
	 * Get DOUBLE data format String
	 * 
	 * data format String : "double, <totalLength>, <decimalLength>"
	 * 
	 * @param totalLength format length
	 * @param decimalLength number of decimal digits
	 * @return data format String
	 */
    public static String getFomatForDouble( final int totalLength, final int decimalLength ) {
    	String format = null;
    	
    	if( totalLength > 0 && decimalLength >= 0 ) {
    		format = LABEL_DOUBLE+","+totalLength+","+decimalLength;
    	}
    	
    	return format;
    }
    
    
    ////////// Methods //////////
    /**
     * Is available this format instance?
     * 
     * @return true: available, false: not available
     */
    public boolean isAvailable(){
    	return _isAvailable;
    }
    
    /**
     * Get numerical type
     * 
     * @return numerical data type.<br>
     *  <ul>
     *    <li> NUMERICAL_TYPE_INT      : integer data type
     *    <li> NUMERICAL_TYPE_FLOAT    : 32bit floating point data type
     *    <li> NUMERICAL_TYPE_DOUBLE   : 64bit floating point data type
     *  </ul>  
     */
    public int getNumericalType(){
    	return _numericalType;
    }
    
    /**
     * Format integer value
     * 
     * @param value integer data
     * @return formatted integer string
     */
    public String format( final int value ) {
    	_buffer.setLength(0);
    	
    	if( value == 0 ) {
    		_buffer.append( _decimalFormat.format( 0 ) );
    	}else {
    		_buffer.append( _decimalFormat.format( value ) );
    	}
    	
    	uniform();
    	
    	return _buffer.toString();
    }

    /**
     * Format long value
     * 
     * @param value long data
     * @return formatted long string
     */
    public String format( final long value ) {
    	_buffer.setLength(0);
    	
    	if( value == 0 ) {
    		_buffer.append( _decimalFormat.format( 0 ) );
    	}else {
    		_buffer.append( _decimalFormat.format( value ) );
    	}
    	
    	uniform();
    	
    	return _buffer.toString();
    }

    /**
     * Format float value
     * 
     * @param value float data
     * @return formatted float string
     */
    public String format( final float value ) {
    	_buffer.setLength(0);
    	
    	// == is true for both +0.0f and -0.0f. Formatting plain 0.0 keeps DecimalFormat from
    	// printing "-0.000" for negative zero.
    	if( value == -0.0f ) {
    		_buffer.append( _decimalFormat.format( 0.0 ) );
    	}else {
    		// The float is widened to double before formatting, so with "float,20,10" 0.1f prints
    		// "0.1000000015".
    		_buffer.append( _decimalFormat.format( value ) );
    	}
    	
    	uniform();
    	return _buffer.toString();
    }

    /**
     * Format double value
     * 
     * @param value double data
     * @return formatted double string
     */
    public String format( final double value ) {
       	_buffer.setLength(0);
       	
    	// As in the float case, this catches -0.0 so the result never has a minus sign for zero.
    	if( value == -0.0 ) {
    		_buffer.append( _decimalFormat.format( 0.0 ) );
    	}else {
    		_buffer.append( _decimalFormat.format( value ) );
    	}
    	
    	uniform();
    	
    	return _buffer.toString();
    }
    
    /**
     * Left-pad with spaces, then truncate, to exactly _nDigits characters
     */
    private void uniform(){
    	
    	// Right-aligns short results and cuts long ones from the right. With "int,3", 7 becomes "
    	// 7" and 12345 becomes "123". With "float,8,3", 1.5 becomes "   1.500".
    	while(_buffer.length() < _nDigits){
    		_buffer.insert( 0, " ");
    	}
    	
    	_buffer.setLength( _nDigits );
    }
}
