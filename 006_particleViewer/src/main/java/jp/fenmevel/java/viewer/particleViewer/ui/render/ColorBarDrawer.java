/*
 * Builds and draws a color legend with OpenGL immediate-mode calls. The legend has a bar of
 * colored quads split at ColorBarManager delimiter positions, a frame one pixel larger on each
 * side, tick lines with value labels, blue and red triangles at the current minimum and maximum
 * values, and text for the variable name and the range ends. All geometry is stored in float
 * arrays relative to a base point, which draw adds to the origin from setPosition plus the offset
 * from setOffset. Callers set the window size and the position and size, then run makeColorBar and
 * makeMinMaxMarksAndLabels (setValueMinMax runs both) before draw, because each step reads fields
 * the previous one wrote.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.resource.ResourceManager;
import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * カラーバーの描画を担うクラスです。
 * このクラス内では、TextDrawerクラスを使い、カラーバーの値の文字列を表示をします。
 */
public class ColorBarDrawer {
	/**
	 * Values for _colorBarPosition. LEFT and RIGHT give a vertical bar and TOP and BOTTOM a
	 * horizontal one. Any other value leaves setPosition without effect, and every isVertical
	 * check treats it as horizontal.
	 */
	public static final int COLORBAR_RIGHT  = 0;
	public static final int COLORBAR_LEFT   = 1;
	public static final int COLORBAR_TOP    = 2;
	public static final int COLORBAR_BOTTOM = 3;
	
	/**
	 * Gap in pixels between the bar, its labels and stacked marks; doubled in several places to
	 * 10.
	 */
	private static final int   COLORBAR_SPACE = 5;
	
    /**
     * Width is the bar's thickness and height its length along the value axis, even for TOP and
     * BOTTOM, where makeColorBar and setPosition lay the height out along x.
     */
    public static final int COLORBAR_WIDTH_DEFAULT  = 30;
    public static final int COLORBAR_HEIGHT_DEFAULT = 300;
    /**
     * Lower bounds enforced by setColorBarPositionAndSize; smaller requests are raised to 10.
     */
    private static final int   COLORBAR_WIDTH_MIN  = 10;
    private static final int   COLORBAR_HEIGHT_MIN = 10;
    private static final int   COLORBAR_FRAME_THICKNESS = 1;
    
    /**
     * Length in pixels of each tick line, drawn outward from the bar edge at coordinate
     * _colorBarWidth.
     */
    private static final int   COLORBAR_SCALE_LENGTH = 10;
    
    /**
     * Side length 10 of the equilateral triangles that mark the min and max values.
     */
    private static final float SIZE_EDGE_OF_MINMAX_MARK =
    	2.0f * 5.0f;
    private static final float SIZE_HALF_EDGE_OF_MINMAX_MARK =
    	SIZE_EDGE_OF_MINMAX_MARK / 2.0f;
    /**
     * Height of that triangle: 5 * sqrt(3), about 8.66. setPosition truncates it to 8 when
     * reserving margin.
     */
    private static final float SIZE_LONG_EDGE_OF_MINMAX_MARK =
    	SIZE_HALF_EDGE_OF_MINMAX_MARK * (float)Math.sqrt( (double)3.0f );
    /**
     * RGBA colors for the min mark (blue) and max mark (red), fixed regardless of setLabelColor.
     */
    private static final float[] COLOR_MIN_MARK  = { 0.0f, 0.0f, 1.0f, 1.0f };
    private static final float[] COLOR_MAX_MARK  = { 1.0f, 0.0f, 0.0f, 1.0f };
    
    /**
     * Its level is forced to INFO in the constructor, so the fine() calls in the mark and scale
     * code are suppressed unless that level is changed.
     */
    private Logger _logger = Logger.getLogger( getClass().getName() );
    private ResourceManager _rm;
    
    /**
     * Value drawers show _minValue and _maxValue, and range drawers show the ColorBarManager range
     * ends. All four take their font from setFontForColorBar, while the variable name drawer has
     * its own font.
     */
    private TextDrawer _minValueDrawer    = null;
    private TextDrawer _maxValueDrawer    = null;
    private TextDrawer _minRangeDrawer    = null;
    private TextDrawer _maxRangeDrawer    = null;
    private TextDrawer _variableNameDrawer = null;
    
    /**
     * Starts false; draw does nothing until setVisible reads a configuration that enables item
     * 100.
     */
    private boolean _isVisible;
    
    /**
     * Zero until setWindowSize runs. setPosition uses it to place the origin, and
     * setTextDrawersPositions uses the width to center the variable name.
     */
    private int   _windowWidth;
    private int   _windowHeight;
    
    /**
     * Bar coordinates are x,y,z per vertex, four vertices per quad, and colors are RGBA per
     * vertex. Both stay null until makeColorBar runs, and draw dereferences them. The frame arrays
     * are allocated once in the constructor and overwritten in place.
     */
    private float[] _colorBarCoords = null;
    private float[] _colorBarColors = null;
    private float[] _colorBarFrameCoords = null;
    private float[] _colorBarFrameColors = null;
    
    /**
     * Six floats per tick (two endpoints). _scaleDrawers holds one label per tick; makeScales sets
     * or clears both together, so their counts match and both are null when no spacing was found.
     */
    private float[] _colorBarScaleCoords = null;
    private TextDrawer[] _scaleDrawers = null;
    
    /**
     * Each mark holds one triangle of 9 floats. The label arrays hold x,y,z, but draw reads only x
     * and y.
     */
    private float[] _minMarkCoords = null;
    private float[] _maxMarkCoords = null;
    private float[] _minValueLabelCoords = null;
    private float[] _maxValueLabelCoords = null;
    private float[] _minRangeLabelCoords = null;
    private float[] _maxRangeLabelCoords = null;
    
    /**
     * One of the COLORBAR_* values; it decides orientation in makeColorBar, makeMinMaxMarks,
     * makeScales, setOffset and setTextDrawersPositions.
     */
    private int _colorBarPosition;
    
    /**
     * カラーバーの"原点"位置X
     * カラーバーの位置やウィンドウサイズが変わると、setPosition()で算出されます。
     */
    private int _colorBarPositionX;
    
    /**
     * カラーバーの"原点"位置Y
     * カラーバーの位置やウィンドウサイズが変わると、setPosition()で算出されます。
     */
    private int _colorBarPositionY;
    
    /**
     * Shift computed by setOffset from label sizes and added to the origin in draw, so labels on
     * the outer side of the bar stay inside the window.
     */
    private int _colorBarOffsetX;
    private int _colorBarOffsetY;
    
    /**
     * Clamped values from setColorBarPositionAndSize. All geometry scales with them, so
     * makeColorBar must run again after they change.
     */
    private int _colorBarWidth;
    private int _colorBarHeight;
    /**
     * Current data min and max shown by the triangles; defaults 0 and 1 until setValueMinMax.
     */
    private float _minValue;
    private float _maxValue;
    
    /**
     * Kept so that tick label drawers created later in makeScales get the same font and color as
     * the other labels.
     */
    private Font _fontVariableName;
    private Font _fontColorBar;
    private Color _colorLabels;
    

    /**
     * コンストラクタ
     */
    public ColorBarDrawer() {
      	// デバッグメッセージ出力レベルの設定
		_logger.setLevel(Level.INFO);

		// Shared resource lookup used by setVariableName to translate variable names.
		_rm = ResourceManager.getInstance();
    	
    	_logger.info( "### ColorBarDrawer created." );
    	
        _isVisible = false;
        
        _fontVariableName = null;
        _fontColorBar = null;
        _colorLabels  = null;
        
        _colorBarPositionX = 0;
        _colorBarPositionY = 0;
        
        _colorBarOffsetX = 0;
        _colorBarOffsetY = 0;
        
        /* カラーバーのフレームの座標データ */
        _colorBarFrameCoords = new float[ 4 * 3 ];  //x,y,z,x,y,z,x,y,z,x,y,z
        
        /* カラーバーのフレームの色データ */
        _colorBarFrameColors = new float[ 4 ];      //r,g,b,a
        
        /* 最小値・最大値を示すマークの座標データ */
        _minMarkCoords = new float[ 3 * 3 ];
        _maxMarkCoords = new float[ 3 * 3 ];
        
        /* 最小値・最大値を示す文字列の座標データ */
        _minValueLabelCoords = new float[ 3 ];
        _maxValueLabelCoords = new float[ 3 ];
        
        /* 最小範囲・最大範囲の文字列の座標データ */
        _minRangeLabelCoords = new float[ 3 ];
        _maxRangeLabelCoords = new float[ 3 ];
        
        // The five fixed text drawers are created once and reused; later calls change only their
        // text, font, color and position.
        _variableNameDrawer = new TextDrawer();
        
        _minValueDrawer = new TextDrawer();
        _maxValueDrawer = new TextDrawer();
        _minRangeDrawer = new TextDrawer();
        _maxRangeDrawer = new TextDrawer();

        _minValue = 0.0f;
        _maxValue = 1.0f;
        
        // Initial labels: 0 prints as "0", and 1.0 formats as "1.0" and is trimmed to "1".
        _minValueDrawer.setText( formatValue( _minValue ) );
        _maxValueDrawer.setText( formatValue( _maxValue ) );
        
        /* デフォルトの変数名 */
        _variableNameDrawer.setText( "variableName" );
    }


    /**
     * 値を文字列に変換します。
     * @param value 数値
     * @return 文字列に変換された値
     */
    private String formatValue( double value ) {
    	// Chooses between exponent and decimal notation by magnitude; both thresholds are
    	// inclusive, so 10000 and 0.0001 print in exponent form.
    	double valueAbs = Math.abs( value );
    	double thresholdSmall = 0.0001;
    	double thresholdBig = 10000.0;
    	
		// New formatters on every call. "0.000E0" gives four significant digits, and "0.0####" one
		// to five fraction digits.
		DecimalFormat format1 = new DecimalFormat("0.000E0");		/* 指数表記の書式 */
		DecimalFormat format2 = new DecimalFormat("0.0####");		/* 小数表記の書式 */
		
		String str = "";
    	// Zero is handled first because its magnitude is under thresholdSmall and would otherwise
    	// print as exponent notation.
    	if( value == 0 ) {
    		str = "0";
    	} else if( valueAbs >= thresholdBig || valueAbs <= thresholdSmall ) {
    		// Example: 25000 gives "2.500E4" and 0.00005 gives "5.000E-5".
    		str = format1.format( value );
    	} else {
        	// Example: 1.23456789 gives "1.23457" and 3 gives "3.0". The "#" digits already drop
        	// trailing zeros, so only a lone ".0" reaches the trimming below.
        	str = format2.format( value );
    		
    		//最後が０で終わっていたら、それを削除
    		try {
    			// Scans from the end, skipping zeros until the first other character. If that is
    			// the point, the point is cut too; otherwise the cut falls just after it. "10.0"
    			// becomes "10", because the scan stops at the point before reaching the integer
    			// zeros.
    			int indexToCut = str.length();
    			for( int i=str.length() - 1; i >= 0; --i ) {
    				String substr = str.substring( i, i + 1 );
        			if( substr.equals( "0" ) ) {
        				continue;
        			} else if( substr.equals( "." ) ) {
    					indexToCut = i;
    					break;
        			} else {
        				indexToCut = i + 1;
        				break;
        			}
    			}
    			str = str.substring( 0, indexToCut );
    		} catch( Exception e ) {
    			// Any failure in trimming falls back to the untrimmed decimal text.
    			str = format2.format( value );
    		}
    	}
    	
    	return str;
    }
    
    public boolean isVisible() {
    	return _isVisible;
    }
    
    /**
     * カラーバーの表示・非表示を設定します。
     */
    public void setVisible( ViewConfiguration viewConfiguration ) {
    	// A null configuration hides the bar.
    	boolean isColorBarVisible = false;
    	
    	if( viewConfiguration != null ) {
    		// 100はカラーバーの表示項目
        	isColorBarVisible = viewConfiguration.isVisible( 100 );
    	}
    	
    	_isVisible = isColorBarVisible;
    }


	/**
	 * Stores the position and the size clamped to at least 10 in each dimension, recomputes the
	 * origin, and returns the clamped {width, height}. Example: (COLORBAR_RIGHT, 5, 300) returns
	 * {10, 300}. Bar data is not rebuilt here, so makeColorBar and makeMinMaxMarksAndLabels must
	 * follow.
	 */
	public int[] setColorBarPositionAndSize( int position, int width, int height ) {
		_colorBarPosition = position;
    	_colorBarWidth  = width;
    	_colorBarHeight = height;
    	
    	if( _colorBarWidth < COLORBAR_WIDTH_MIN ) {
    		_colorBarWidth  = COLORBAR_WIDTH_MIN;
    	}
    	if( _colorBarHeight < COLORBAR_HEIGHT_MIN ) {
    		_colorBarHeight = COLORBAR_HEIGHT_MIN;
    	}
    	
    	setPosition();

    	return new int[]{ _colorBarWidth, _colorBarHeight };
	}


	/**
	 * Computes the bar's origin in window coordinates from the position, size and window size. It
	 * runs from both setColorBarPositionAndSize and setWindowSize, so the origin tracks whichever
	 * changed last.
	 */
	private void setPosition() {
		if( _colorBarPosition == COLORBAR_LEFT ) {
    		// Margin 10 + 8 + 10 = 28 pixels, leaving room for the triangles drawn left of the
    		// bar. The bar is centered vertically.
    		_colorBarPositionX = 10 + (int)SIZE_LONG_EDGE_OF_MINMAX_MARK + 10;
    		_colorBarPositionY = _windowHeight / 2 - _colorBarHeight / 2;
    		
    	} else if( _colorBarPosition == COLORBAR_RIGHT ) {
    		// Example: window 800x600, width 30, height 300 gives origin (760, 150).
    		_colorBarPositionX = _windowWidth - _colorBarWidth - 10;
    		_colorBarPositionY = _windowHeight / 2 - _colorBarHeight / 2;
    		
    	} else if( _colorBarPosition == COLORBAR_BOTTOM ) {
    		// Horizontal bars run their length (_colorBarHeight) along x, so centering uses the
    		// height.
    		_colorBarPositionX = _windowWidth / 2 - _colorBarHeight / 2;
    		_colorBarPositionY = 10 + (int)SIZE_LONG_EDGE_OF_MINMAX_MARK + 10;
    		
    	} else if( _colorBarPosition == COLORBAR_TOP ) {
    		_colorBarPositionX = _windowWidth / 2 - _colorBarHeight / 2;
    		// Places the bar's thickness 10 pixels below the window's top edge.
    		_colorBarPositionY = _windowHeight - _colorBarWidth - 10;
    	}
	}

	/**
	 * 変数名を設定します。
	 * @param variableName 変数名
	 */
	public void setVariableName( String variableName ) {
		//リソースから対応する文字列をとってくる
		String tmpKey = "variable." + variableName;
		// The resource key is "variable." plus the name. A null result, or the key echoed back,
		// counts as no translation, and the raw name is shown. The label is re-centered only when
		// setTextDrawersPositions next runs.
		String tmpValue = _rm.getString( tmpKey );
		
		if( tmpValue != null && !tmpValue.equals( tmpKey ) ) {
			_variableNameDrawer.setText( tmpValue );
			
		} else {
			_variableNameDrawer.setText( variableName );
		}
	}


	/**
	 * 値の最小値を取得します。
	 * @return カラーバーが表す値の最小値
	 */
	public float getValueMin() {
		return _minValue;
	}
	
	/**
	 * 値の最大値を取得します。
	 * @return カラーバーが表す値の最大値
	 */
	public float getValueMax() {
		return _maxValue;
	}
	
	/**
	 * 値の最小値・最大値を設定し、カラーバーとマーク・ラベルを作り直します。
	 * @param colorBarManager カラーバーの状態を管理するColorBarManager
	 * @param min 値の最小値
	 * @param max 値の最大値
	 */
	public void setValueMinMax( ColorBarManager colorBarManager, float min, float max ) {
		// Updates the stored values and their label texts, then rebuilds the bar and the marks and
		// labels. Mark placement reads the new label heights, so the texts are set first.
		_minValue = min;
		_maxValue = max;
		
        _minValueDrawer.setText( formatValue( _minValue ) );
        _maxValueDrawer.setText( formatValue( _maxValue ) );
        
		makeColorBar( colorBarManager );
		makeMinMaxMarksAndLabels( colorBarManager );
	}
    
	/**
	 * ウィンドウサイズを設定します。
	 * @param width ウィンドウの幅
	 * @param height ウィンドウの高さ
	 */
	public void setWindowSize( int width, int height ) {
		// Moves only the bar origin. The variable name's centered position is fixed by
		// setTextDrawersPositions and stays where it was until that runs again.
		_windowWidth  = width;
		_windowHeight = height;
		
		setPosition();
	}


	/**
	 * 変数名を表示するフォントを設定します。
	 * @param font フォント
	 */
	public void setFontForVariableName( Font font ) {
		_fontVariableName = font;
		_variableNameDrawer.setFont( _fontVariableName );
	}


	/**
	 * カラーバーのラベルを表示するフォントを設定します。
	 * @param font フォント
	 */
	public void setFontForColorBar( Font font ) {
		// Tick label drawers that already exist keep their old font until makeScales recreates
		// them. Offsets use label sizes measured when makeMinMaxMarksAndLabels last ran.
		_fontColorBar = font;
		
		_minValueDrawer.setFont( _fontColorBar );
		_maxValueDrawer.setFont( _fontColorBar );
		_minRangeDrawer.setFont( _fontColorBar );
		_maxRangeDrawer.setFont( _fontColorBar );
	}


	/**
	 * カラーバーを描画します。
	 * 以下の順で描画します。
	 * 		１．カラーバーの色分け
	 * 		２．カラーバーのフレーム
	 * 		３．目盛の線分と目盛の値
	 * 		４．最小値・最大値を表す三角
	 * 		５．変数名
	 * 		６．最小値・最大値の文字列
	 * 		７．最小範囲・最大範囲の文字列
	 * 
	 * 描画前にmakeColorBar(...)とmakeMinMaxMarksAndLabels(...)で描画データを作成しておく必要があります。
	 * 
	 * @param glAutoDrawable
	 */
	public void draw( GLAutoDrawable glAutoDrawable ) {
		// Requires makeColorBar to have run, since _colorBarCoords and _colorBarColors are null
		// before that. Every array is relative, so each vertex and label gets the base point added
		// here.
		GL2 gl = glAutoDrawable.getGL().getGL2();
		
		float[] color = null;
		
    	if( _isVisible == true ) {
    		// The base is the origin from setPosition plus the label offset from setOffset. Z is
    		// always 0.
    		int basePositionX = _colorBarPositionX + _colorBarOffsetX;
    		int basePositionY = _colorBarPositionY + _colorBarOffsetY;
    		int basePositionZ = 0;
    		
 		    /* カラーバーの色分け描画 */
    		gl.glPolygonMode( GL2.GL_FRONT_AND_BACK, GL2.GL_FILL );
    		// Each quad's four vertices carry their own color. Type 0 bars give adjacent edges
    		// different colors and type 1 bars give all four the same color.
    		gl.glBegin( GL2.GL_QUADS );
    		{
    			int coordIndex = 0;
    			int colorIndex = 0;
        		
    	        // Coordinate and color indices advance by 3 and 4 together; makeColorBar sizes
    	        // both arrays for the same vertex count.
    	        for( coordIndex = 0, colorIndex = 0; coordIndex < _colorBarCoords.length; ) {
    	        	//x,y,z,x,y,z,x,y,z,x,y,z
    	        	float tmpX = basePositionX + _colorBarCoords[ coordIndex + 0 ];
    	        	float tmpY = basePositionY + _colorBarCoords[ coordIndex + 1 ];
    	        	float tmpZ = basePositionZ + _colorBarCoords[ coordIndex + 2 ];
    	        	
    	        	float tmpRed   = _colorBarColors[ colorIndex + 0 ];
    	        	float tmpGreen = _colorBarColors[ colorIndex + 1 ];
    	        	float tmpBlue  = _colorBarColors[ colorIndex + 2 ];
    	        	float tmpAlpha = _colorBarColors[ colorIndex + 3 ];
    	        	
    	        	gl.glColor4f( tmpRed, tmpGreen, tmpBlue, tmpAlpha );
	        		gl.glVertex3f( tmpX, tmpY, tmpZ );
	        		
    	        	coordIndex += 3;
    	        	colorIndex += 4;
    	        }
    		}
        	gl.glEnd();
        	
 		    /* カラーバーのフレーム描画 */
        	color  = _colorBarFrameColors;
        	// The frame and ticks use the color last given to setLabelColor.
        	gl.glColor4f( color[ 0 ], color[ 1 ], color[ 2 ], color[ 3 ] );
    		// The frame quad reaches from -1 to one past the bar's width and height.
    		gl.glBegin( GL2.GL_QUADS );
    		{
    	        for( int coordIndex = 0; coordIndex < _colorBarFrameCoords.length; coordIndex += 3 ) {
    	        	//x,y,z,x,y,z,x,y,z,x,y,z
    	        	float tmpX = basePositionX + _colorBarFrameCoords[ coordIndex + 0 ];
    	        	float tmpY = basePositionY + _colorBarFrameCoords[ coordIndex + 1 ];
    	        	float tmpZ = basePositionZ + _colorBarFrameCoords[ coordIndex + 2 ];
    	        	
    	        	gl.glVertex3f( tmpX, tmpY, tmpZ );
    	        }
    		}
        	gl.glEnd();


        	/* 目盛を表す線分を描画 */
        	if( _colorBarScaleCoords != null ) {
            	// Ticks exist only when makeScales found a spacing. Each tick is a line pair of
            	// six floats.
            	color  = _colorBarFrameColors;

            	gl.glLineWidth( 1.0f );
            	gl.glColor4f( color[ 0 ], color[ 1 ], color[ 2 ], color[ 3 ] );
            	gl.glBegin( GL2.GL_LINES );
            	//x,y,z,x,y,z
            	for( int scaleIndex = 0; scaleIndex < _colorBarScaleCoords.length; scaleIndex += 6 ) {
            		float tmpX0 = basePositionX + _colorBarScaleCoords[ scaleIndex + 0 ];
            		float tmpY0 = basePositionY + _colorBarScaleCoords[ scaleIndex + 1 ];
            		float tmpZ0 = basePositionZ + _colorBarScaleCoords[ scaleIndex + 2 ];
            		
            		float tmpX1 = basePositionX + _colorBarScaleCoords[ scaleIndex + 3 ];
            		float tmpY1 = basePositionY + _colorBarScaleCoords[ scaleIndex + 4 ];
            		float tmpZ1 = basePositionZ + _colorBarScaleCoords[ scaleIndex + 5 ];
            		gl.glVertex3f( tmpX0, tmpY0, tmpZ0 );
            		gl.glVertex3f( tmpX1, tmpY1, tmpZ1 );
            	}
        		gl.glEnd();
 		    
 		    	/* カラーバーの目盛ごとの値の描画 */
            	int scaleIndex = 0;
        		// Each label is anchored at the outer end of its tick (second endpoint). Index i
        		// and the stride-6 scaleIndex walk the same tick, since both arrays have nScales
        		// entries.
        		for( int i=0; i<_scaleDrawers.length; ++i ) {
            		float tmpX0 = basePositionX + _colorBarScaleCoords[ scaleIndex + 0 ];
            		float tmpY0 = basePositionY + _colorBarScaleCoords[ scaleIndex + 1 ];
            		float tmpZ0 = basePositionZ + _colorBarScaleCoords[ scaleIndex + 2 ];
            		
            		float tmpX1 = basePositionX + _colorBarScaleCoords[ scaleIndex + 3 ];
            		float tmpY1 = basePositionY + _colorBarScaleCoords[ scaleIndex + 4 ];
            		float tmpZ1 = basePositionZ + _colorBarScaleCoords[ scaleIndex + 5 ];
            		
            		_scaleDrawers[ i ].setPosition( (int)tmpX1, (int)tmpY1 );
            		_scaleDrawers[ i ].draw( glAutoDrawable );
            		
            		scaleIndex += 6;
        		}
        	}

			
 		    /* 最小値を示す青い三角の描画 */
        	color  = COLOR_MIN_MARK;
        	// Min and max triangles are each one filled triangle in fixed colors.
        	gl.glColor4f( color[ 0 ], color[ 1 ], color[ 2 ], color[ 3 ] );
    		gl.glBegin( GL2.GL_TRIANGLES );{
    			//x,y,z,x,y,z,x,y,z
    			for( int coordIndex = 0; coordIndex < _minMarkCoords.length; coordIndex += 3 ) {
    				float tmpX = basePositionX + _minMarkCoords[ coordIndex + 0 ];
    				float tmpY = basePositionY + _minMarkCoords[ coordIndex + 1 ];
    				float tmpZ = basePositionZ + _minMarkCoords[ coordIndex + 2 ];
    				
    				gl.glVertex3f( tmpX, tmpY, tmpZ );
    			}
    		}
    		gl.glEnd();
    		
 		    /* 最大値を示す赤い三角の描画  */
        	color  = COLOR_MAX_MARK;
        	gl.glColor4f( color[ 0 ], color[ 1 ], color[ 2 ], color[ 3 ] );
    		gl.glBegin( GL2.GL_TRIANGLES );{
    			//x,y,z,x,y,z,x,y,z
    			for( int coordIndex = 0; coordIndex < _maxMarkCoords.length; coordIndex += 3 ) {
    				float tmpX = basePositionX + _maxMarkCoords[ coordIndex + 0 ];
    				float tmpY = basePositionY + _maxMarkCoords[ coordIndex + 1 ];
    				float tmpZ = basePositionZ + _maxMarkCoords[ coordIndex + 2 ];
    				
    				gl.glVertex3f( tmpX, tmpY, tmpZ );
    			}
    		}
    		gl.glEnd();
    		
    		/* 変数名の文字列を描画 */
    		{
        		// The variable name uses the absolute window position from
        		// setTextDrawersPositions, not the bar's base point.
        		_variableNameDrawer.draw( glAutoDrawable );
    		}
    		
 		    /* 最小値を示す文字列の描画 */
    		{
    			// Value and range labels use positions relative to the bar, truncated to int
    			// pixels.
    			int positionX = (int)(basePositionX + _minValueLabelCoords[ 0 ]);
    			int positionY = (int)(basePositionY + _minValueLabelCoords[ 1 ]);
        		_minValueDrawer.setPosition( positionX, positionY );
        		_minValueDrawer.draw( glAutoDrawable );
    		}
    		
    		/* 最大値を示す文字列の描画 */
    		{
    			int positionX = (int)(basePositionX + _maxValueLabelCoords[ 0 ]);
    			int positionY = (int)(basePositionY + _maxValueLabelCoords[ 1 ]);
        		_maxValueDrawer.setPosition( positionX, positionY );
        		_maxValueDrawer.draw( glAutoDrawable );
    		}
    		
    		/* 最小範囲を示す文字列の描画 */
    		{
    			int positionX = (int)(basePositionX + _minRangeLabelCoords[ 0 ]);
    			int positionY = (int)(basePositionY + _minRangeLabelCoords[ 1 ]);
        		_minRangeDrawer.setPosition( positionX, positionY );
        		_minRangeDrawer.draw( glAutoDrawable );
    		}
    		
    		/* 最大範囲を示す文字列の描画  */
    		{
    			int positionX = (int)(basePositionX + _maxRangeLabelCoords[ 0 ]);
    			int positionY = (int)(basePositionY + _maxRangeLabelCoords[ 1 ]);
        		_maxRangeDrawer.setPosition( positionX, positionY );
        		_maxRangeDrawer.draw( glAutoDrawable );
    		}
    	}	//_isVisible == true
	}
	

	/**
	 * ColorBarデータ（色分けの座標と色、フレームの座標）を作成します。
	 * @param colorBarManager カラーバーの状態を管理するColorBarManager
	 */
	public void makeColorBar( ColorBarManager colorBarManager ) {
    	// Reads the type, inner delimiter positions (fractions of the bar length) and colors from
    	// the manager. It uses the current position and size, so setColorBarPositionAndSize must
    	// come first.
    	int colorBarType = colorBarManager.getColorBarType();
		float[] delimitPositionsRaw = colorBarManager.getDelimitPositions();
		float[][] delimitColors = colorBarManager.getDelimitColors();
    	
    	// Pads the delimiters with 0 and 1. Example: raw {0.5} becomes {0, 0.5, 1}, which gives 2
    	// quads covering 0-150 and 150-300 on a bar 300 long.
    	int nDelimiters = delimitPositionsRaw.length + 2;
    	float[] delimitPositions = new float[ nDelimiters ];
    	
    	for( int i=0; i<delimitPositionsRaw.length; ++i ) {
    		delimitPositions[ i + 1 ] = delimitPositionsRaw[ i ];
    	}
		delimitPositions[ 0 ] = 0.0f;
		delimitPositions[ delimitPositionsRaw.length + 1 ] = 1.0f;
		
    	// One quad per gap between delimiters, with 3 floats per vertex for coordinates and 4 for
    	// color.
    	_colorBarCoords = new float[ (nDelimiters - 1) * 4 * 3 ];	//nQuads * 4 * 3(x,y,z coordinates)
    	_colorBarColors = new float[ (nDelimiters - 1) * 4 * 4 ];	//nQuads * 4 * 4(r,g,b,a colors)
    	
    	float tmpX = 0.0f;
    	float tmpY = 0.0f;
    	float tmpZ = 0.0f;	//z zero is used as default.
    	float[] color = null;
    	
    	boolean isVertical = (_colorBarPosition == COLORBAR_LEFT || _colorBarPosition == COLORBAR_RIGHT);
    	int coordCount = 0;
    	int colorCount = 0;
    	// Vertical vertex order is (0,y_i), (w,y_i), (w,y_i+1), (0,y_i+1).
    	for( int i = 0; i < nDelimiters - 1; ++i ) {
    		if( isVertical ) {
        		for( int loopVertex=0; loopVertex<4; ++loopVertex ) {
	        		tmpX = 0.0f;
	        		tmpY = 0.0f;
	        		tmpZ = 0.0f;
	        		color = null;
	    			
	    			if( loopVertex == 1 || loopVertex == 2 ) {
	    				tmpX = _colorBarWidth;
	    			}
	        		
		    		if( loopVertex == 0 || loopVertex == 1 ) {
	    				tmpY = delimitPositions[ i + 0 ] * _colorBarHeight;
	    				color = delimitColors[ i ];
	        			
		    		} else if( loopVertex == 2 || loopVertex == 3 ) {
	    				//タイプ0では次の区切りの色、タイプ1では同じ区切りの色を使う
	    				tmpY = delimitPositions[ i + 1 ] * _colorBarHeight;
	    				// Type 0 takes the next delimiter's color on the far edge, so the quad
	    				// blends between the two colors; type 1 fills the quad with one color.
	    				// Type 0 needs one more color than quads, and type 1 one per quad.
	    				if( colorBarType == 0 ) {
		    				color = delimitColors[ i + 1 ];
	        				
	    				} else if( colorBarType == 1 ) {
		        			color = delimitColors[ i ];
	    				}
	    			}
	    			
	    			_colorBarCoords[ coordCount + 0 ] = tmpX;
	    			_colorBarCoords[ coordCount + 1 ] = tmpY;
	    			_colorBarCoords[ coordCount + 2 ] = tmpZ;
					_colorBarColors[ colorCount + 0 ] = color[ 0 ];
					_colorBarColors[ colorCount + 1 ] = color[ 1 ];
					_colorBarColors[ colorCount + 2 ] = color[ 2 ];
					_colorBarColors[ colorCount + 3 ] = color[ 3 ];

					coordCount += 3;
					colorCount += 4;
	    		}
    		} else {
        		for( int loopVertex=0; loopVertex<4; ++loopVertex ) {
    				tmpX = 0.0f;
    				tmpY = 0.0f;
	        		tmpZ = 0.0f;
    				color = null;
	    			
    				// Horizontal vertex order is (x_i,0), (x_i+1,0), (x_i+1,w), (x_i,w), with
    				// length along x and thickness along y.
    				if( loopVertex == 2 || loopVertex == 3 ) {
	    				tmpY = _colorBarWidth;
	    			}
	        		
		    		if( loopVertex == 0 || loopVertex == 3 ) {
	    				tmpX = delimitPositions[ i + 0 ] * _colorBarHeight;
	    				color = delimitColors[ i ];
		    			
		    		} else if( loopVertex == 1 || loopVertex == 2 ) {
	    				//タイプ0では次の区切りの色、タイプ1では同じ区切りの色を使う
	    				tmpX = delimitPositions[ i + 1 ] * _colorBarHeight;
	    				if( colorBarType == 0 ) {
		    				color = delimitColors[ i + 1 ];
	    				} else if( colorBarType == 1 ) {
		    				color = delimitColors[ i ];
		    			}
			        }
    				
	    			_colorBarCoords[ coordCount + 0 ] = tmpX;
	    			_colorBarCoords[ coordCount + 1 ] = tmpY;
	    			_colorBarCoords[ coordCount + 2 ] = tmpZ;
					_colorBarColors[ colorCount + 0 ] = color[ 0 ];
					_colorBarColors[ colorCount + 1 ] = color[ 1 ];
					_colorBarColors[ colorCount + 2 ] = color[ 2 ];
					_colorBarColors[ colorCount + 3 ] = color[ 3 ];

					coordCount += 3;
					colorCount += 4;
	    		}
    		}
    	}
    	
    	// Frame corners lie one pixel outside the bar on every side, with the axes swapped for
    	// horizontal bars.
    	if( isVertical ) {
			/* カラーバーの枠の計算 */
        	_colorBarFrameCoords[ 0] = -1;
        	_colorBarFrameCoords[ 1] = -1;
        	_colorBarFrameCoords[ 2] = 0;
        	_colorBarFrameCoords[ 3] = _colorBarWidth + 1;
        	_colorBarFrameCoords[ 4] = -1;
        	_colorBarFrameCoords[ 5] = 0;
        	_colorBarFrameCoords[ 6] = _colorBarWidth + 1;
        	_colorBarFrameCoords[ 7] = _colorBarHeight + 1;
        	_colorBarFrameCoords[ 8] = 0;
        	_colorBarFrameCoords[ 9] = -1;
        	_colorBarFrameCoords[10] = _colorBarHeight + 1;
        	_colorBarFrameCoords[11] = 0;
    	} else {
			/* カラーバーの枠の計算 */
        	_colorBarFrameCoords[ 0] = -1;
        	_colorBarFrameCoords[ 1] = -1;
        	_colorBarFrameCoords[ 2] = 0;
        	_colorBarFrameCoords[ 3] = _colorBarHeight + 1;
        	_colorBarFrameCoords[ 4] = -1;
        	_colorBarFrameCoords[ 5] = 0;
        	_colorBarFrameCoords[ 6] = _colorBarHeight + 1;
        	_colorBarFrameCoords[ 7] = _colorBarWidth + 1;
        	_colorBarFrameCoords[ 8] = 0;
        	_colorBarFrameCoords[ 9] = -1;
        	_colorBarFrameCoords[10] = _colorBarWidth + 1;
        	_colorBarFrameCoords[11] = 0;
    	}
	}
	
	
	/**
	 * 最小値・最大値を表すマーク「▲」の座標値と目盛を作成し、
	 * 最小値・最大値と最小範囲・最大範囲の文字列の位置、およびカラーバーのオフセットを決めます。
	 * このメソッドは内部でmakeMinMaxMarks(...)、makeScales(...)、setTextDrawersPositions(...)、setOffset()を呼んでいます。
	 * @param colorBarManager カラーバーの状態を管理するColorBarManager
	 */
	public void makeMinMaxMarksAndLabels( ColorBarManager colorBarManager ) {
		// Order matters. Marks come first because setTextDrawersPositions reads their coordinates,
		// and ticks are built before setOffset, which measures the tick labels.
		makeMinMaxMarks( colorBarManager );
		makeScales( colorBarManager );
		setTextDrawersPositions( colorBarManager );
		setOffset();
	}
	
		
	/**
	 * 最小値・最大値を表すマーク「▲」の座標値を作成します。
	 * makeColorBar(...)によって作られたカラーバーに対して、最小値・
	 * 最大値を示す位置の座標を決定します。
	 * @param colorBarManager カラーバーの状態を管理するColorBarManager
	 */
	private void makeMinMaxMarks( ColorBarManager colorBarManager ) {
		// Places each triangle along the bar axis. Values inside the manager's range map
		// proportionally; values outside it stack beyond the nearer end, with room for their
		// labels.
		float minRange = colorBarManager.getRangeMin();
		float maxRange = colorBarManager.getRangeMax();
		float range = maxRange - minRange;
		
    	/* 最小範囲・最大範囲の文字列を更新 */
    	_minRangeDrawer.setText( formatValue( minRange ) );
    	_maxRangeDrawer.setText( formatValue( maxRange ) );
    	
		// Both start at 0. Any combination no branch matches, such as _minValue inside the range
		// with _maxValue below it, leaves both marks at the bar's start.
		float minMarkBasePosition = 0.0f;
		float maxMarkBasePosition = 0.0f;
		
		boolean isVertical = ( _colorBarPosition == COLORBAR_LEFT || _colorBarPosition == COLORBAR_RIGHT );
		if( isVertical ) {
			_logger.fine( "ColorBar is vertical." );
		} else {
			_logger.fine( "ColorBar is horizontal." );
		}
		
		
		/* 最小値・最大値の両方が、最大範囲を超えている場合 */
		if( _minValue > maxRange && _maxValue > maxRange ) {
	    	// Both values above the range: the min mark sits just past the end and the max mark
	    	// stacks beyond it. Example vertical, height 300, label heights 12: min at 300 + 6 + 5
	    	// = 311, max at 300 + 6 + 12 + 10 = 328.
	    	if( isVertical ) {
	    		// The slot height is the larger of the mark edge (10) and the label height, so a
	    		// tall label is not overlapped.
	    		float tmpHeightMin = SIZE_EDGE_OF_MINMAX_MARK;
	    		if( tmpHeightMin < _minValueDrawer.getHeight() ) {
	    			tmpHeightMin = _minValueDrawer.getHeight();
	    		}
	    		minMarkBasePosition = _colorBarHeight
	    								+ tmpHeightMin / 2.0f
	    								+ SIZE_HALF_EDGE_OF_MINMAX_MARK;

	    		float tmpHeightMax = SIZE_EDGE_OF_MINMAX_MARK;
	    		if( tmpHeightMax < _maxValueDrawer.getHeight() ) {
	    			tmpHeightMax = _maxValueDrawer.getHeight();
	    		}
	    		maxMarkBasePosition = _colorBarHeight
	    								+ tmpHeightMax / 2.0f
	    								+ tmpHeightMin
	    								+ COLORBAR_SPACE * 2;

	    	} else {
	    		// Horizontal labels sit below the marks rather than beside them, so a fixed height
	    		// of 10 is used.
	    		float tmpHeightMin = SIZE_EDGE_OF_MINMAX_MARK;
	    		minMarkBasePosition = _colorBarHeight
										+ tmpHeightMin / 2.0f
										+ SIZE_HALF_EDGE_OF_MINMAX_MARK;

	    		float tmpHeightMax = SIZE_EDGE_OF_MINMAX_MARK;
	    		maxMarkBasePosition = _colorBarHeight
										+ tmpHeightMax / 2.0f
										+ tmpHeightMin
										+ COLORBAR_SPACE * 2;
			}
			
		} else if( _minValue <= maxRange && _minValue >= minRange
				&& _maxValue > maxRange ) {
			/* 最小値だけが、最小範囲と最大範囲の間にあって、最大値が最大範囲を超えている場合 */
        	//最小値
        	minMarkBasePosition = 0;
    		// Proportional placement. A zero or negative range leaves the mark at 0, so nothing
    		// divides by zero.
    		if( range > 0.0f ) {
    			minMarkBasePosition = _colorBarHeight * ( _minValue - minRange ) / range;
	    	}

	    	// The max mark sits beyond the range end at height + slot/2 + 5.
	    	if( isVertical ) {
	    		/* 最大範囲より上 */
	    		float tmpHeightMax = SIZE_EDGE_OF_MINMAX_MARK;
	    		if( tmpHeightMax < _maxValueDrawer.getHeight() ) {
	    			tmpHeightMax = _maxValueDrawer.getHeight();
	    		}
	    		maxMarkBasePosition = _colorBarHeight
	    								+ tmpHeightMax / 2.0f
	    								+ SIZE_HALF_EDGE_OF_MINMAX_MARK;

	    	} else {
	    		float tmpHeightMax = SIZE_EDGE_OF_MINMAX_MARK;
	    		maxMarkBasePosition = _colorBarHeight
										+ tmpHeightMax / 2.0f
										+ SIZE_HALF_EDGE_OF_MINMAX_MARK;
			}
	    	
			
		} else if( _minValue < minRange && _maxValue > maxRange ) {
			/* 最小値が最小範囲より下、最大値が最大範囲より上にある場合 */
	    	if( isVertical ) {
	    		/* 最小範囲より下 */
	    		float tmpHeightMin = SIZE_EDGE_OF_MINMAX_MARK;
	    		// Min below and max above the range: the min mark sits before the start at a
	    		// negative position, and the max mark after the end.
	    		if( tmpHeightMin < _minValueDrawer.getHeight() ) {
	    			tmpHeightMin = _minValueDrawer.getHeight();
	    		}
	    		minMarkBasePosition = -(tmpHeightMin / 2.0f
										+ SIZE_HALF_EDGE_OF_MINMAX_MARK);

	    		/* 最大範囲より上 */
	    		float tmpHeightMax = SIZE_EDGE_OF_MINMAX_MARK;
	    		if( tmpHeightMax < _maxValueDrawer.getHeight() ) {
	    			tmpHeightMax = _maxValueDrawer.getHeight();
	    		}
	    		maxMarkBasePosition = _colorBarHeight
									+ tmpHeightMax / 2.0f
									+ SIZE_HALF_EDGE_OF_MINMAX_MARK;

	    	} else {
	    		/* 最小範囲より下 */
	    		float tmpHeightMin = SIZE_EDGE_OF_MINMAX_MARK;
	    		minMarkBasePosition = -(tmpHeightMin / 2.0f
										+ SIZE_HALF_EDGE_OF_MINMAX_MARK);

	    		/* 最大範囲より上 */
	    		float tmpHeightMax = SIZE_EDGE_OF_MINMAX_MARK;
	    		maxMarkBasePosition = _colorBarHeight
										+ tmpHeightMax / 2.0f
										+ SIZE_HALF_EDGE_OF_MINMAX_MARK;
	    	}
			
		} else if( _minValue <= maxRange && _minValue >= minRange
				&& _maxValue <= maxRange && _maxValue >= minRange ) {
	    	// 最小値・最大値の両方がカラーバーの範囲内にある場合
        	minMarkBasePosition = 0;
	    	maxMarkBasePosition = 0;
    		// Both inside: example range 0-10, height 300, min 2.5 and max 7.5 give 75 and 225.
    		if( range > 0.0f ) {
    			minMarkBasePosition = _colorBarHeight * ( _minValue - minRange ) / range;
    			maxMarkBasePosition = _colorBarHeight * ( _maxValue - minRange ) / range;
	    	}

		} else if( _minValue < minRange && _maxValue <= maxRange && _maxValue >= minRange ) {
			//最小値だけが、最小範囲の下にあって、最大値は最小範囲と最大範囲の間にある場合

	    	//最大値
        	maxMarkBasePosition = 0;
    		// Max inside the range is placed proportionally; min below is placed before the start.
    		if( range > 0.0f ) {
    			maxMarkBasePosition = _colorBarHeight * ( _maxValue - minRange ) / range;
	    	}
    		
	    	if( isVertical ) {
	    		//最小範囲より完全に下
	    		float tmpHeightMin = SIZE_EDGE_OF_MINMAX_MARK;
	    		if( tmpHeightMin < _minValueDrawer.getHeight() ) {
	    			tmpHeightMin = _minValueDrawer.getHeight();
	    		}
	    		minMarkBasePosition = -(tmpHeightMin / 2.0f + SIZE_HALF_EDGE_OF_MINMAX_MARK);

	    	} else {
	    		//最小範囲より完全に下
	    		float tmpHeightMin = SIZE_EDGE_OF_MINMAX_MARK;
	    		minMarkBasePosition = -(tmpHeightMin / 2.0f + SIZE_HALF_EDGE_OF_MINMAX_MARK);
	    	}
	    	
	    } else if( _minValue < minRange && _maxValue < minRange ) {
	    	//最小値・最大値の両方が、最小範囲より下である場合
	    	if( isVertical ) {
	    		//最大値
	    		float tmpHeightMax = SIZE_EDGE_OF_MINMAX_MARK;
	    		if( tmpHeightMax < _maxValueDrawer.getHeight() ) {
	    			tmpHeightMax = _maxValueDrawer.getHeight();
	    		}
	    		// Both below the range: max is nearer the start at -(slot/2 + 5), and min stacks
	    		// further out at -(slotMin/2 + slotMax + 10).
	    		maxMarkBasePosition = -(tmpHeightMax / 2.0f + SIZE_HALF_EDGE_OF_MINMAX_MARK);

	    		//最小範囲より完全に下
	    		float tmpHeightMin = SIZE_EDGE_OF_MINMAX_MARK;
	    		if( tmpHeightMin < _minValueDrawer.getHeight() ) {
	    			tmpHeightMin = _minValueDrawer.getHeight();
	    		}
	    		minMarkBasePosition = -(tmpHeightMin / 2.0f + tmpHeightMax + COLORBAR_SPACE * 2);

	    	} else {
	    		//最大値
	    		float tmpHeightMax = SIZE_EDGE_OF_MINMAX_MARK;
	    		maxMarkBasePosition = -(tmpHeightMax / 2.0f + SIZE_HALF_EDGE_OF_MINMAX_MARK);

	    		//最小範囲より完全に下
	    		float tmpHeightMin = SIZE_EDGE_OF_MINMAX_MARK;
	    		minMarkBasePosition = -(tmpHeightMin / 2.0f + tmpHeightMax + COLORBAR_SPACE * 2);
	    	}
		}
		

    	/* マークの座標を決定 */
    	if( isVertical ) {
			// Vertical triangles sit left of the bar with their apex at x = -5 pointing toward it.
			// The other two corners are 8.66 further left and 5 above and below the base position.
			int coordIndex = 0;
        	_minMarkCoords[0] = -SIZE_HALF_EDGE_OF_MINMAX_MARK;
        	_minMarkCoords[1] = minMarkBasePosition;
        	_minMarkCoords[2] = 0;
        	_minMarkCoords[3] = _minMarkCoords[0] - SIZE_LONG_EDGE_OF_MINMAX_MARK;
        	_minMarkCoords[4] = _minMarkCoords[1] + SIZE_HALF_EDGE_OF_MINMAX_MARK;
        	_minMarkCoords[5] = _minMarkCoords[2];
        	_minMarkCoords[6] = _minMarkCoords[0] - SIZE_LONG_EDGE_OF_MINMAX_MARK;
        	_minMarkCoords[7] = _minMarkCoords[1] - SIZE_HALF_EDGE_OF_MINMAX_MARK;
        	_minMarkCoords[8] = _minMarkCoords[2];
    			
			coordIndex = 0;
			_maxMarkCoords[0] = -SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[1] = maxMarkBasePosition;
			_maxMarkCoords[2] = 0;
			_maxMarkCoords[3] = _maxMarkCoords[0] - SIZE_LONG_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[4] = _maxMarkCoords[1] + SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[5] = _maxMarkCoords[2];
			_maxMarkCoords[6] = _maxMarkCoords[0] - SIZE_LONG_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[7] = _maxMarkCoords[1] - SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[8] = _maxMarkCoords[2];
			
    	} else {
			int coordIndex = 0;
			// Horizontal triangles sit below the bar with their apex at y = -5 pointing toward it.
			// The other corners are 8.66 lower and 5 to either side.
			_minMarkCoords[0] = minMarkBasePosition;
			_minMarkCoords[1] = -SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_minMarkCoords[2] = 0;
			_minMarkCoords[3] = _minMarkCoords[0] - SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_minMarkCoords[4] = _minMarkCoords[1] - SIZE_LONG_EDGE_OF_MINMAX_MARK;
			_minMarkCoords[5] = _minMarkCoords[2];
			_minMarkCoords[6] = _minMarkCoords[0] + SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_minMarkCoords[7] = _minMarkCoords[1] - SIZE_LONG_EDGE_OF_MINMAX_MARK;
			_minMarkCoords[8] = _minMarkCoords[2];
    			
			_maxMarkCoords[0] = maxMarkBasePosition;
			_maxMarkCoords[1] = -SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[2] = 0;
			_maxMarkCoords[3] = _maxMarkCoords[0] - SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[4] = _maxMarkCoords[1] - SIZE_LONG_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[5] = _maxMarkCoords[2];
			_maxMarkCoords[6] = _maxMarkCoords[0] + SIZE_HALF_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[7] = _maxMarkCoords[1] - SIZE_LONG_EDGE_OF_MINMAX_MARK;
			_maxMarkCoords[8] = _maxMarkCoords[2];
    	}
	}
	

	/**
	 * 範囲の最小値・最大値から目盛の線分と値の文字列を作成します。
	 * @param colorBarManager カラーバーの状態を管理するColorBarManager
	 */
	private void makeScales( ColorBarManager colorBarManager ) {
		// Picks a round tick spacing (1, 2 or 5 times a power of ten) that fits the bar, then
		// builds tick lines and label drawers.
		float minRange = colorBarManager.getRangeMin();
		float maxRange = colorBarManager.getRangeMax();
		float range = maxRange - minRange;
		
    	/* 最小範囲・最大範囲の文字列を更新 */
    	_minRangeDrawer.setText( formatValue( minRange ) );
    	_maxRangeDrawer.setText( formatValue( maxRange ) );
    	
		boolean isVertical = ( _colorBarPosition == COLORBAR_LEFT || _colorBarPosition == COLORBAR_RIGHT );

		/* 目盛については動的に決定するので、最初はnullで初期化して、後ほどインスタンスを生成する */
		int nScales = 0;
		float[] colorBarScalePositions = null;

		//目盛が決まらなかった場合はnullのまま
		_colorBarScaleCoords = null;
		// Both are cleared first, so a skipped or failed search leaves no ticks from the previous
		// range.
		_scaleDrawers		 = null;
        

		_logger.fine( "range " + minRange + " " + maxRange );
		
		try{
			/* 目盛を決定する */
			if( range > 0 ) {
				// Ticks need at least 30 pixels each. A bar of 30 pixels or less, or a
				// non-positive range, gets no ticks.
				int minInterval = 30;
				if( _colorBarHeight > minInterval ) {
					// Maximum tick count. Example: height 300 allows 10.
					int tmpScales = (int)(_colorBarHeight / minInterval);

					// Starts two decades below the ideal spacing and raises the exponent until the
					// count fits. Example: range 0-10 with 10 allowed starts at exponent -2.
					int exponent = (int)Math.log10( range / tmpScales ) - 2;
					
					int coeff = 1;
					double unit = 0;
					
					//目盛の数がtmpScales以下になるまで、目盛の間隔(1,2,5 x 10^exponent)を大きくしていく
					while (true) {
						// Only coefficients 1, 2 and 5 are tried within each decade, in increasing
						// order.
						for( coeff = 1; coeff <= 9; ++coeff ) {
							if( coeff == 1 || coeff == 2 || coeff == 5 ) {
								unit = 1 * Math.pow( 10, exponent) * coeff;
								
								int coeffMin = 0;
								int coeffMax = 0;
								
								//最小範囲以上で最小の目盛の係数を求める
								{
									// Finds the smallest k with k*unit >= minRange, counting up
									// for positive minRange and down for the rest. The down search
									// overshoots one step and is undone by the increment.
									if( minRange > 0 ) {
										for(; true ; ++coeffMin ) {
											if( !( minRange > coeffMin*unit ) ) {
												break;
											}
										}
									} else {
										for(; true ; --coeffMin ) {
											if( !( minRange <= coeffMin*unit ) ) {
												break;
											}
										}
										++coeffMin;
									}
								}
								
								/* 最大範囲以下で最大の目盛の係数を求める */
								{
									// Finds the largest k with k*unit <= maxRange, by the mirror
									// of the search above.
									if( maxRange > 0 ) {
										for(; true ; ++coeffMax) {
											if( !( maxRange >= coeffMax*unit) ) {
												break;
											}
										}
										--coeffMax;
									} else {
										for(; true ; --coeffMax) {
											if( !( maxRange < coeffMax*unit) ) {
												break;
											}
										}
									}
								}
			
								// Example range 0-10, limit 10: unit 1 gives 0..10, which is 11
								// ticks and too many; unit 2 gives 0..5, which is 6 ticks and
								// accepted.
								nScales = ((coeffMax - coeffMin) + 1);
								if( nScales <= tmpScales ) {
									/* Found! */
									colorBarScalePositions = new float[ nScales ];
									
									//このなかのTextDrawerのリストはnScales数分必要
									_scaleDrawers = new TextDrawer[ nScales ];
									
									StringBuffer sb = new StringBuffer();
									sb.append( "Positions of scale" );
									
									for( int i = 0; i < nScales; ++i ) {
										//確定されたunitで、各目盛の値を決める
										float tmpFloat = (float)((coeffMin + i)*unit);
										
										// Maps the tick value to a pixel along the bar. Example:
										// 0, 2, 4, 6, 8, 10 give 0, 60, 120, 180, 240, 300.
										float tmpPosition = _colorBarHeight * (tmpFloat - minRange) / range;
										
										/* カラーバーの中央より上の目盛は1ピクセル上にずらす */
										if( tmpPosition > _colorBarHeight / 2 ) {
											// Ticks past the middle (integer half, 150 for 300)
											// move up one pixel, so the example becomes 181, 241
											// and 301.
											tmpPosition += 1.0f;
										}
										
										//座標の保持
										colorBarScalePositions[ i ] = tmpPosition;
			
										//文字列の処理
										_scaleDrawers[ i ] = new TextDrawer();
										// Captures the font and color set at this moment. Later
										// setLabelColor calls recolor these drawers, but font
										// changes do not reach them.
										_scaleDrawers[ i ].setFont( _fontColorBar );
										_scaleDrawers[ i ].setColor( _colorLabels );
										_scaleDrawers[ i ].setText( formatValue( tmpFloat ) );
										
										sb.append( " : (" + tmpPosition + ", " + tmpFloat + ")" );
									}

									_logger.fine( sb.toString() );
									
									// Leaves the coefficient loop only. The non-null check below
									// then ends the outer search.
									break;
								}
							}
						}

						//目盛が決まったら終了
						if( colorBarScalePositions != null ) {
							break;
						}
						
						//次の指数(間隔が大きくなるように）に上げる
						++exponent;
					}	//while
				}	//colorbarheight > mininterval
			}	//range > 0
			
			/* 目盛についての座標を決定 */
	        if( colorBarScalePositions != null ) {
	        	// Each tick runs from the bar's outer edge (coordinate _colorBarWidth) outward by
	        	// COLORBAR_SCALE_LENGTH, across the bar's thickness axis.
	        	_colorBarScaleCoords = new float[ nScales * 6 ];	//nScales * (x,y,z,x,y,z)
	        	
	        	if( isVertical ) {
		        	/* 目盛を表す線分のz=0のx,y座標を決定 */
	            	int scaleIndex = 0;
		        	for( int i=0; i<nScales; ++i ) {
		        		_colorBarScaleCoords[ scaleIndex + 0 ] = _colorBarWidth;
		        		_colorBarScaleCoords[ scaleIndex + 1 ] = colorBarScalePositions[i];
		        		_colorBarScaleCoords[ scaleIndex + 2 ] = 0;
		        		_colorBarScaleCoords[ scaleIndex + 3 ] = _colorBarWidth + COLORBAR_SCALE_LENGTH;
		        		_colorBarScaleCoords[ scaleIndex + 4 ] = colorBarScalePositions[i];
		        		_colorBarScaleCoords[ scaleIndex + 5 ] = 0;
		        		
		        		scaleIndex += 6;
		        	}
	        	} else {
		        	/* 目盛を表す線分のz=0のx,y座標を決定 */
	            	int scaleIndex = 0;
		        	for( int i=0; i<nScales; ++i ) {
		        		_colorBarScaleCoords[ scaleIndex + 0 ] = colorBarScalePositions[i];
		        		_colorBarScaleCoords[ scaleIndex + 1 ] = _colorBarWidth;
		        		_colorBarScaleCoords[ scaleIndex + 2 ] = 0;
		        		
		        		_colorBarScaleCoords[ scaleIndex + 3 ] = colorBarScalePositions[i];
		        		_colorBarScaleCoords[ scaleIndex + 4 ] = _colorBarWidth + COLORBAR_SCALE_LENGTH;
		        		_colorBarScaleCoords[ scaleIndex + 5 ] = 0;
		        		
		        		scaleIndex += 6;
		        	}
	        	}
	        }
		}
		catch( Exception e ) {
			// Any failure during the search leaves no ticks, and draw skips them.
			_logger.warning( "Failed to make scale for range : " + minRange + " " + maxRange );

			//目盛が決まらなかった場合はnullにする
			nScales = 0;
			_colorBarScaleCoords = null;
			_scaleDrawers		 = null;
		}
	}
	
	
	/**
	 * ラベルの大きさに合わせて、カラーバーの描画位置のオフセットを決めます。
	 */
	private void setOffset() {
		/* 目盛の数値表記部分の描画幅を計算 */
		int maxScaleWidth = 0;
		// The widest and tallest tick labels decide how far the RIGHT and TOP layouts pull the bar
		// inward.
		int maxScaleHeight = 0;
		{
			if( _scaleDrawers != null ) {
				for( int i=0; i<_scaleDrawers.length; ++i ) {
					int width  = _scaleDrawers[i].getWidth();
					int height = _scaleDrawers[i].getHeight();
					
					if( maxScaleWidth < width ) {
						maxScaleWidth = width;
					}
					if( maxScaleHeight < height ) {
						maxScaleHeight = height;
					}
				}
			}
		}
		
		/* ColorBarが左側の場合　*/
		if( _colorBarPosition == COLORBAR_LEFT ) {
			// LEFT: shifts right by the wider value label. Its left edge then lands at about 28 +
			// w - w - 8.66 - 10, roughly 9 pixels from the window edge.
			_colorBarOffsetX = _minValueDrawer.getWidth();
			if( _colorBarOffsetX < _maxValueDrawer.getWidth() ) {
				_colorBarOffsetX = _maxValueDrawer.getWidth();
			}
			_colorBarOffsetY = 0;
			
	    } else if( _colorBarPosition == COLORBAR_RIGHT ) {
	    	// RIGHT: the span is bar, tick and tick label, at least as wide as either range label,
	    	// and the bar shifts left by the excess. Example: width 30 with tick labels 20 wide
	    	// gives a span of 60 and offset -30.
	    	float tmpWidth = _colorBarWidth + COLORBAR_SCALE_LENGTH + maxScaleWidth;
	    	if( tmpWidth < _minRangeDrawer.getWidth() ) {
	    		tmpWidth = _minRangeDrawer.getWidth();
	    	}
	    	if( tmpWidth < _maxRangeDrawer.getWidth() ) {
	    		tmpWidth = _maxRangeDrawer.getWidth();
	    	}
	    	_colorBarOffsetX = (int)(_colorBarWidth - tmpWidth);
	    	_colorBarOffsetY = 0;
	    	
		} else if( _colorBarPosition == COLORBAR_BOTTOM ) {
			_colorBarOffsetX = 0;
			// BOTTOM: lifts the bar by the taller value label plus the variable name height plus
			// 5. The value labels, below the marks, then stay clear of the variable name drawn at
			// y = 10.
			_colorBarOffsetY = _minValueDrawer.getHeight();
			
			if( _colorBarOffsetY < _maxValueDrawer.getHeight() ) {
				_colorBarOffsetY = _maxValueDrawer.getHeight();
			}
			_colorBarOffsetY += _variableNameDrawer.getHeight() + COLORBAR_SPACE;
	    	
	    } else if( _colorBarPosition == COLORBAR_TOP ) {
	    	_colorBarOffsetX = 0;
	    	// TOP: like RIGHT, but it uses heights and pulls the bar down by the span beyond its
	    	// own width.
	    	float tmpHeight = _colorBarWidth + COLORBAR_SCALE_LENGTH + maxScaleHeight;
	    	
	    	if( tmpHeight < _minRangeDrawer.getHeight() ) {
	    		tmpHeight = _minRangeDrawer.getHeight();
	    	}
	    	if( tmpHeight < _maxRangeDrawer.getHeight() ) {
	    		tmpHeight = _maxRangeDrawer.getHeight();
	    	}
	    	_colorBarOffsetY = (int)(_colorBarWidth - tmpHeight);
		}
	}
	
	
	/**
	 * TextDrawersを使って、変数名、最小値・最大値と最小・最大範囲を表す文字列の描画位置を決めます。
	 * @param colorBarManager
	 */
	private void setTextDrawersPositions( ColorBarManager colorBarManager ) {
		// Places labels using the current text sizes and the mark coordinates, so it must run
		// after makeMinMaxMarks.
		boolean isVertical = ( _colorBarPosition == COLORBAR_LEFT || _colorBarPosition == COLORBAR_RIGHT );
		
		int tmpWidth;
		int tmpHeight;
		
		/* 変数名の描画位置を決定 */ 
		{
			tmpWidth  = _variableNameDrawer.getWidth();
			tmpHeight = _variableNameDrawer.getHeight();
			
			// Centers the name horizontally in the window at y = 10, in absolute window
			// coordinates.
			_variableNameDrawer.setPosition(
					_windowWidth / 2 - tmpWidth / 2,
					COLORBAR_SPACE * 2 );
		}
		
		
		if( isVertical ) {
			/* LEFT or RIGHT. 最小値の描画位置を決定 */
	    	tmpWidth  = _minValueDrawer.getWidth();
	    	tmpHeight = _minValueDrawer.getHeight();
	    	// Vertical value labels end 10 pixels left of the triangle's back edge. Example: a
	    	// 40-wide label starts at -40 - 8.66 - 10, about -58.7.
	    	_minValueLabelCoords[ 0 ] = -tmpWidth - SIZE_LONG_EDGE_OF_MINMAX_MARK - COLORBAR_SPACE * 2;
	    	// Centers the label on the mark's base position. The int division halves an odd height
	    	// downward.
	    	_minValueLabelCoords[ 1 ] = _minMarkCoords[ 1 ] - tmpHeight / 2;
	    	_minValueLabelCoords[ 2 ] = 0;
	    	
			/* LEFT or RIGHT. 最大値の描画位置を決定 */
	    	tmpWidth  = _maxValueDrawer.getWidth();
	    	tmpHeight = _maxValueDrawer.getHeight();
	    	_maxValueLabelCoords[ 0 ] = -tmpWidth - SIZE_LONG_EDGE_OF_MINMAX_MARK - COLORBAR_SPACE * 2;
	    	_maxValueLabelCoords[ 1 ] = _maxMarkCoords[ 1 ] - tmpHeight / 2;
	    	_maxValueLabelCoords[ 2 ] = 0;
			
			
			/* LEFT or RIGHT. 最小範囲の描画位置を決定 */
	    	tmpWidth  = _minRangeDrawer.getWidth();
	    	tmpHeight = _minRangeDrawer.getHeight();
	    	_minRangeLabelCoords[ 0 ] = 0;
	    	// Min range label sits just below the bar start and max range label just above its
	    	// end, both at x = 0.
	    	_minRangeLabelCoords[ 1 ] = -tmpHeight - COLORBAR_SPACE;
	    	_minRangeLabelCoords[ 2 ] = 0;
	    	
			/* LEFT or RIGHT. 最大範囲の描画位置を決定 */
	    	tmpWidth  = _maxRangeDrawer.getWidth();
	    	tmpHeight = _maxRangeDrawer.getHeight();
	    	_maxRangeLabelCoords[ 0 ] = 0;
	    	_maxRangeLabelCoords[ 1 ] = _colorBarHeight + COLORBAR_SPACE;
	    	_maxRangeLabelCoords[ 2 ] = 0;
		} else {
			/* TOP or BOTTOM. 最小値の描画位置を決定 */
	    	tmpWidth  = _minValueDrawer.getWidth();
	    	tmpHeight = _minValueDrawer.getHeight();
	    	// Horizontal min value label ends at the mark's apex x and max label starts there, so
	    	// the two texts extend away from each other. Both sit below the triangles.
	    	_minValueLabelCoords[ 0 ] = _minMarkCoords[ 0 ] - tmpWidth;
	    	_minValueLabelCoords[ 1 ] = -tmpHeight - SIZE_LONG_EDGE_OF_MINMAX_MARK - COLORBAR_SPACE * 2;
	    	_minValueLabelCoords[ 2 ] = 0;
	    	
			/* TOP or BOTTOM. 最大値の描画位置を決定 */
	    	tmpWidth  = _maxValueDrawer.getWidth();
	    	tmpHeight = _maxValueDrawer.getHeight();
	    	_maxValueLabelCoords[ 0 ] = _maxMarkCoords[ 0 ];
	    	_maxValueLabelCoords[ 1 ] = -tmpHeight - SIZE_LONG_EDGE_OF_MINMAX_MARK - COLORBAR_SPACE * 2;
	    	_maxValueLabelCoords[ 2 ] = 0;
			
			
			/* TOP or BOTTOM. 最小範囲の描画位置を決定 */
	    	tmpWidth  = _minRangeDrawer.getWidth();
	    	tmpHeight = 0;
			// Centers the range label across the bar's thickness when it fits. Example: width 30
			// and label height 12 give an offset of 9; a taller label starts at 0.
			if( _minRangeDrawer.getHeight() < _colorBarWidth ) {
				tmpHeight = ( _colorBarWidth - _minRangeDrawer.getHeight() ) / 2;
			}
	    	_minRangeLabelCoords[ 0 ] = -tmpWidth - COLORBAR_SPACE;
	    	_minRangeLabelCoords[ 1 ] = tmpHeight;
	    	_minRangeLabelCoords[ 2 ] = 0;
	    	
			/* TOP or BOTTOM. 最大範囲の描画位置を決定 */
	    	tmpWidth  = _maxRangeDrawer.getWidth();
	    	tmpHeight = 0;
			if( _maxRangeDrawer.getHeight() < _colorBarWidth ) {
				tmpHeight = ( _colorBarWidth - _maxRangeDrawer.getHeight() ) / 2;
			}
	    	_maxRangeLabelCoords[ 0 ] = _colorBarHeight + COLORBAR_SPACE;
	    	_maxRangeLabelCoords[ 1 ] = tmpHeight;
	    	_maxRangeLabelCoords[ 2 ] = 0;			
		}
	}


	/**
	 * ラベルとフレームの色を設定します。
	 * @param color 色
	 */
	public void setLabelColor( Color color ) {
		// Applies one color to every label and to the frame and tick lines, with the frame alpha
		// forced to 1.
		_colorLabels = color;
		
		_variableNameDrawer.setColor( color );
		_minValueDrawer.setColor( color );
		_maxValueDrawer.setColor( color );
		_minRangeDrawer.setColor( color );
		_maxRangeDrawer.setColor( color );
		
		_colorBarFrameColors[0] = Common.toFloatColorFromIntColor( color.getRed() );
		_colorBarFrameColors[1] = Common.toFloatColorFromIntColor( color.getGreen() );
		_colorBarFrameColors[2] = Common.toFloatColorFromIntColor( color.getBlue() );
		_colorBarFrameColors[3] = 1.0f;
		
		// Existing tick labels are recolored here; ticks made later take _colorLabels in
		// makeScales.
		if( _scaleDrawers != null ) {
			for( int i=0; i<_scaleDrawers.length; ++i ) {
				_scaleDrawers[i].setColor( color );
			}
		}
	}
	

	/**
	 * ラベルとフレームの色を設定します。
	 * @param colorFloat 色（r,g,b,a）
	 */
	public void setLabelColor( float[] colorFloat ) {
		// Ignores null or short arrays; the frame keeps its previous color.
		if( colorFloat == null || colorFloat.length < 4 ) {
			return;
		}
		
		// java.awt.Color rejects components outside 0-1 with IllegalArgumentException, so
		// out-of-range input throws before any drawer changes. Unlike the other overload, this one
		// keeps the given alpha for the frame.
		Color color = new Color( colorFloat[0], colorFloat[1], colorFloat[2], colorFloat[3] );
		
		_colorLabels = color;
		
		_variableNameDrawer.setColor( color );
		_minValueDrawer.setColor( color );
		_maxValueDrawer.setColor( color );
		_minRangeDrawer.setColor( color );
		_maxRangeDrawer.setColor( color );
		
		_colorBarFrameColors[0] = colorFloat[0];
		_colorBarFrameColors[1] = colorFloat[1];
		_colorBarFrameColors[2] = colorFloat[2];
		_colorBarFrameColors[3] = colorFloat[3];
		
		if( _scaleDrawers != null ) {
			for( int i=0; i<_scaleDrawers.length; ++i ) {
				_scaleDrawers[i].setColor( color );
			}
		}
	}
}
