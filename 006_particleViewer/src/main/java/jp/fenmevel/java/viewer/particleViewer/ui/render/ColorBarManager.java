/*
 * Builds colours for data values from a colour bar made of delimiter positions on a [0,1] scale
 * and a colour for each interval edge or band, either blending between neighbouring colours
 * (continuous) or picking one colour per band (discrete). Callers set the type, delimiters, value
 * range and the base, lower-bound and upper-bound colours, then either ask for a colour per value
 * or build one RGBA texture and ask for texture coordinates. A value is first scaled to [0,1] by
 * getPosition, and getColorByPosition then finds its band. In the texture each row carries one
 * alpha level and each column one colour, so the transparency and colour coordinates can be chosen
 * separately.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import java.util.Arrays;
import java.util.logging.Logger;

import jp.fenmevel.java.viewer.particleViewer.util.Common;

/**
 * データ値から色情報を作成するクラスです.<br>
 */
public class ColorBarManager
{
    public static final float COLORBAR_POSITION_MIN = 0f;
    public static final float COLORBAR_POSITION_MAX = 1f;
    public static final int TYPE_CONTINUOUS = 0;
    public static final int TYPE_DISCRETE = 1;
    public static final int DEFAULT_NUM_DELIMITERS_CONTINUOUS = 3;
    public final static float[] DEFAULT_DELIMIT_POSITIONS_CONTINUOUS =
	{ 0.25f, 0.50f, 0.75f };
    public final static float[][] DEFAULT_DELIMIT_COLORS_CONTINUOUS = {
	{ 0f, 0f, 1f, 1f }, { 0f, 1f, 1f, 1f }, { 0f, 1f, 0f, 1f },
	{ 1f, 1f, 0f, 1f }, { 1f, 0f, 0f, 1f } };

    public static final int DEFAULT_NUM_DELIMITERS_DISCRETE = 4;
    public final static float[] DEFAULT_DELIMIT_POSITIONS_DISCRETE =
	{ 0.2f, 0.4f, 0.6f, 0.8f };
    public final static float[][] DEFAULT_DELIMIT_COLORS_DISCRETE = {
	{ 0f, 0f, 1f, 1f }, { 0f, 1f, 1f, 1f }, { 0f, 1f, 0f, 1f },
	{ 1f, 1f, 0f, 1f }, { 1f, 0f, 0f, 1f } };
    public static final int NUM_COLOR_COMPONENTS = 4;

    /**
     * Width and height of the square texture made by makeTexture, and the column and row numbers
     * below are counted on this scale.
     */
    public static final int TEXTURE_SIZE = 512;
    private static final int TEXTURE_INDEX_RANGE = (TEXTURE_SIZE - 1);
    /**
     * Columns 0 to 5 and 509 to 511 hold fixed colours, which leaves columns 6 to 508 for the
     * gradient.
     */
    private static final int NUM_BUFFER_TEXUTURE_COLOR_LOWER = 6;
    private static final int NUM_BUFFER_TEXUTURE_COLOR_UPPER = 3;
    private static final int TEXTURE_INDEX_COLOR_BASE = 0;
    private static final int TEXTURE_INDEX_COLOR_BUFFER_LOWER_1 =
	TEXTURE_INDEX_COLOR_BASE + 1;
    private static final int TEXTURE_INDEX_COLOR_BUFFER_LOWER_2 =
	TEXTURE_INDEX_COLOR_BASE + 2;
    private static final int TEXTURE_INDEX_COLOR_LOWER =
	TEXTURE_INDEX_COLOR_BASE + 3;
    private static final int TEXTURE_INDEX_COLOR_BUFFER_LOWER_3 =
	TEXTURE_INDEX_COLOR_LOWER + 1;
    private static final int TEXTURE_INDEX_COLOR_BUFFER_LOWER_4 =
	TEXTURE_INDEX_COLOR_LOWER + 2;
    private static final int TEXTURE_INDEX_COLOR_BUFFER_UPPER_1 =
	TEXTURE_INDEX_RANGE - NUM_BUFFER_TEXUTURE_COLOR_UPPER + 1;
    private static final int TEXTURE_INDEX_COLOR_BUFFER_UPPER_2 =
	TEXTURE_INDEX_RANGE - NUM_BUFFER_TEXUTURE_COLOR_UPPER + 2;
    private static final int TEXTURE_INDEX_COLOR_UPPER =
	TEXTURE_INDEX_RANGE - NUM_BUFFER_TEXUTURE_COLOR_UPPER + 3;
    private static final float TEXTURE_COORD_COLOR_BASE = 0f;
    /**
     * Equals 3/511, so it points at column 3, which holds the lower-bound colour.
     */
    private static final float TEXTURE_COORD_COLOR_LOWER = (float) TEXTURE_INDEX_COLOR_LOWER
	    / TEXTURE_INDEX_RANGE;
    private static final float TEXTURE_COORD_COLOR_UPPER = 1f;
    /**
     * Equals 6/511, so a position of 0 lands on column 6, where the gradient starts.
     */
    private static final float MARGIN_TEXTURE_COORD_COLOR_LOWER =
	TEXTURE_COORD_COLOR_LOWER * 2;
    private static final float MARGIN_TEXTURE_COORD_COLOR_UPPER =
	TEXTURE_COORD_COLOR_LOWER;
    private static final float RANGE_OF_TEXTURE_COORD_COLOR = 0.9823875f;

    private static final int NUM_BUFFER_TEXUTURE_TRANSPARENCY_LOWER = 1;
    private static final int NUM_BUFFER_TEXUTURE_TRANSPARENCY_UPPER = 1;
    private static final int TEXTURE_INDEX_TRANSPARENCY_BUFFER_LOWER = 0;
    private static final int TEXTURE_INDEX_TRANSPARENCY_BUFFER_UPPER =
	TEXTURE_INDEX_RANGE;
    private static final float MARGIN_TEXTURE_COORD_TRANSPARENCY_LOWER =
	(float) (1.0 / TEXTURE_INDEX_RANGE);
    private static final float MARGIN_TEXTURE_COORD_TRANSPARENCY_UPPER =
	(float) (1.0 / TEXTURE_INDEX_RANGE);
    private static final float RANGE_OF_TEXTURE_COORD_TRANSPARENCY = 0.9960861f;

    private Logger _logger = Logger.getLogger(getClass().getName());

    /**
     * Only TYPE_CONTINUOUS and TYPE_DISCRETE change colours; for any other value setDefault
     * changes nothing and getColorByPosition leaves the buffer as it was.
     */
    private int _type;
    private float _rangeMin;
    private float _rangeMax;

    private int _nDelimiters;
    /**
     * _delimitPositions[] : 設定値の[0,1]スケーリング後の値に対する色の区切りの位置
     */
    private float[] _delimitPositions;
    /**
     * _delimitColors[][] : _delimitPositions[]に対応する色
     */
    private float[][] _delimitColors;
    private float[] _colorBase;
    private float[] _colorLowerBound;
    private float[] _colorUpperBound;

    /**
     * Every result of getColorByPosition is written into this one array, so a colour returned by
     * getColor is overwritten by the next lookup and must be copied before another call if it is
     * to be kept.
     */
    private float[] _bufferColor;

    public ColorBarManager()
    {
	this._logger.setLevel(Common.GLOBAL_LOG_LEVEL);
	this._bufferColor = new float[NUM_COLOR_COMPONENTS];
	// The type must be set before setDefault, because setDefault chooses the default delimiters by
	// type.
	this._type = ColorBarManager.TYPE_CONTINUOUS;
	this.setDefault();
	this._rangeMin = 0f;
	this._rangeMax = 1f;
    }

    public void setColorForBase(float[] color)
    {
	this._colorBase = Common.copyArrayFloat(color);
    }

    public void setColorForLowerBound(float[] color)
    {
	this._colorLowerBound = Common.copyArrayFloat(color);
    }

    public void setColorForUpperBound(float[] color)
    {
	this._colorUpperBound = Common.copyArrayFloat(color);
    }

    /**
     * The arrays passed in are stored as they are, not copied. A continuous bar reads
     * nDelimiters+2 colours and a discrete one nDelimiters+1, so delimitColors must have at least
     * that many rows of four components.
     */
    public void setParameters(int type, int nDelimiters,
	    float[] delimitPositions, float[][] delimitColors)
    {
	// The type is stored first, so that on invalid input setDefault loads the defaults for this
	// new type.
	this._type = type;

	if (nDelimiters < 0 || delimitPositions == null
		|| delimitColors == null)
	{
	    this.setDefault();
	}
	else
	{
	    StringBuffer sb = new StringBuffer();
	    sb.append("New color distribution:").append(Common.EOL);
	    sb.append("type             = ").append(type).append(Common.EOL);
	    sb.append("nDelimiters      = ").append(nDelimiters)
		    .append(Common.EOL);
	    sb.append("delimitPositions = ")
		    .append(Arrays.toString(delimitPositions)).append(Common.EOL);
	    for (int i = 0; i < delimitColors.length; i++)
	    {
		sb.append("delmitColors[").append(i).append("] = ")
			.append(Arrays.toString(delimitColors[i]))
			.append(Common.EOL);
	    }
	    this._logger.info(sb.toString());
	    this._nDelimiters = nDelimiters;
	    this._delimitPositions = delimitPositions;
	    this._delimitColors = delimitColors;
	}
    }

    public void setDefault()
    {
	if (this._type == TYPE_CONTINUOUS)
	{
	    this._nDelimiters = DEFAULT_NUM_DELIMITERS_CONTINUOUS;
	    this._delimitPositions = DEFAULT_DELIMIT_POSITIONS_CONTINUOUS;
	    this._delimitColors = DEFAULT_DELIMIT_COLORS_CONTINUOUS;
	}
	else if (this._type == TYPE_DISCRETE)
	{
	    this._nDelimiters = DEFAULT_NUM_DELIMITERS_DISCRETE;
	    this._delimitPositions = DEFAULT_DELIMIT_POSITIONS_DISCRETE;
	    this._delimitColors = DEFAULT_DELIMIT_COLORS_DISCRETE;
	}
    }

    public void setRange(float rangeMin, float rangeMax)
    {
	this._rangeMin = rangeMin;
	this._rangeMax = rangeMax;
    }

    /**
     * Builds a 512x512 RGBA texture in row-major order: row i sets the alpha and column j sets the
     * RGB. The base, lower-bound and upper-bound colours must already be set, since the fixed
     * columns read them.
     */
    public float[] makeTexture()
    {
	int nBufferColor = NUM_BUFFER_TEXUTURE_COLOR_LOWER
		+ NUM_BUFFER_TEXUTURE_COLOR_UPPER;
	int nBufferTrancparency = NUM_BUFFER_TEXUTURE_TRANSPARENCY_LOWER
		+ NUM_BUFFER_TEXUTURE_TRANSPARENCY_UPPER;
	float[] texture = new float[TEXTURE_SIZE * TEXTURE_SIZE
		* NUM_COLOR_COMPONENTS];
	//transparency
	for (int i = 0; i < TEXTURE_SIZE; i++)
	{
	    float transparency = 1f;
	    if (i == TEXTURE_INDEX_TRANSPARENCY_BUFFER_LOWER)
	    {
		transparency = 0f;
	    }
	    else if (i == TEXTURE_INDEX_TRANSPARENCY_BUFFER_UPPER)
	    {
		transparency = 1f;
	    }
	    else
	    {
		// Rows 1 to 510 rise linearly from alpha 0 to 1, so (i-1)/509 gives 0 at row 1 and 1 at
		// row 510.
		float ratioI = 1f
			* (i - NUM_BUFFER_TEXUTURE_TRANSPARENCY_LOWER)
			/ (TEXTURE_SIZE - nBufferTrancparency - 1);
		transparency = ratioI;
	    }
	    for (int j = 0; j < TEXTURE_SIZE; j++)
	    {
		float[] color = null;
		if (j == TEXTURE_INDEX_COLOR_BASE)
		{
		    color = this._colorBase;
		}
		else if (j == TEXTURE_INDEX_COLOR_BUFFER_LOWER_1)
		{
		    color = this._colorBase;
		}
		else if (j == TEXTURE_INDEX_COLOR_BUFFER_LOWER_2)
		{
		    color = this._colorLowerBound;
		}
		else if (j == TEXTURE_INDEX_COLOR_LOWER)
		{
		    color = this._colorLowerBound;
		}
		else if (j == TEXTURE_INDEX_COLOR_BUFFER_LOWER_3)
		{
		    color = this._colorLowerBound;
		}
		else if (j == TEXTURE_INDEX_COLOR_BUFFER_LOWER_4)
		{
		    color = this.getColorByPosition(0d);
		}
		else if (j == TEXTURE_INDEX_COLOR_BUFFER_UPPER_1)
		{
		    color = this.getColorByPosition(1d);
		}
		else if (j == TEXTURE_INDEX_COLOR_BUFFER_UPPER_2)
		{
		    color = this._colorUpperBound;
		}
		else if (j == TEXTURE_INDEX_COLOR_UPPER)
		{
		    color = this._colorUpperBound;
		}
		else
		{
		    // Columns 6 to 508 map to positions (j-6)/502, for example j=257 gives 0.5.
		    float ratioJ = 1f
			    * (j - NUM_BUFFER_TEXUTURE_COLOR_LOWER)
			    / (TEXTURE_SIZE - nBufferColor - 1);
		    color = this.getColorByPosition(ratioJ);
		}
		texture[(i * TEXTURE_SIZE + j) * NUM_COLOR_COMPONENTS + 0] = color[0];
		texture[(i * TEXTURE_SIZE + j) * NUM_COLOR_COMPONENTS + 1] = color[1];
		texture[(i * TEXTURE_SIZE + j) * NUM_COLOR_COMPONENTS + 2] = color[2];
		// The alpha comes from the row, so the fourth component of the chosen colour is not used.
		texture[(i * TEXTURE_SIZE + j) * NUM_COLOR_COMPONENTS + 3] = transparency;
	    }
	}
	return texture;
    }

    /**
     * Values outside [rangeMin, rangeMax] get the lower-bound or upper-bound colour, and the array
     * returned is the stored one, not a copy.
     */
    public float[] getColor(double value)
    {
	if (value < this._rangeMin)
	{
	    return this._colorLowerBound;
	}
	if (value > this._rangeMax)
	{
	    return this._colorUpperBound;
	}
	double position = this.getPosition(value);
	float[] color = this.getColorByPosition(position);
	return color;
    }

    /**
     * Out-of-range values return column 3 (lower-bound colour) or coordinate 1 (column 511,
     * upper-bound colour); values in range are scaled into the gradient columns, starting at
     * column 6.
     */
    public float getTextureCoord(double value)
    {
	if (value < this._rangeMin)
	{
	    return TEXTURE_COORD_COLOR_LOWER;
	}
	if (value > this._rangeMax)
	{
	    return TEXTURE_COORD_COLOR_UPPER;
	}
	float textureCoord = (float) this.getPosition(value);
	textureCoord = textureCoord * RANGE_OF_TEXTURE_COORD_COLOR
		+ MARGIN_TEXTURE_COORD_COLOR_LOWER;
	return textureCoord;
    }

    /**
     * Not clamped: a value of 0 gives 1/511, which is row 1 with alpha 0.
     */
    public float getTextureCoordForTransparency(double value)
    {
	float textureCoord =
	    (float) (value * RANGE_OF_TEXTURE_COORD_TRANSPARENCY + MARGIN_TEXTURE_COORD_TRANSPARENCY_LOWER);
	return textureCoord;
    }

    /**
     * Scales a value linearly into [0,1] and clamps it; for range [10,20], 15 gives 0.5 and 25
     * gives 1. When min equals max, values above it give 1 and all others give 0, which avoids
     * dividing by zero.
     */
    private double getPosition(double value)
    {
	double position = 0.0;
	if (this._rangeMin == this._rangeMax)
	{
	    if (value > this._rangeMax)
	    {
		position = 1.0;
	    }
	    else
	    {
		position = 0.0;
	    }
	}
	else
	{
	    double tmp = 1.0 * (value - this._rangeMin)
		    / (this._rangeMax - this._rangeMin);
	    position = 0.0 + tmp;
	}
	if (position <= 0.0)
	{
	    position = 0.0;
	}
	if (position >= 1.0)
	{
	    position = 1.0;
	}
	return position;
    }

    private float[] getColorByPosition(double position)
    {
	int i = 0;
	if (this._nDelimiters > 0)
	{
	    // Leaves i at the first delimiter not below the position, or at nDelimiters if the
	    // position lies above all of them; with the continuous defaults, 0.6 gives i=2.
	    for (i = 0; (i < this._nDelimiters)
		    && (position > this._delimitPositions[i]); i++)
	    {
	    }
	}

	if (this._type == TYPE_CONTINUOUS)
	{
	    float positionLower = COLORBAR_POSITION_MIN;
	    float positionUpper = COLORBAR_POSITION_MAX;
	    if (this._nDelimiters > 0)
	    {
		if (i > 0)
		{
		    positionLower = this._delimitPositions[i - 1];
		}
		if (i < this._nDelimiters)
		{
		    positionUpper = this._delimitPositions[i];
		}
	    }
	    float[] colorLower = this._delimitColors[i];
	    float[] colorUpper = this._delimitColors[i + 1];
	    // Continuing the 0.6 example: the bounds are 0.5 and 0.75, so the ratio is 0.4, and
	    // blending {0,1,0,1} with {1,1,0,1} gives {0.4,1,0,1}.
	    double tmpRatio = (position - positionLower)
		    / (positionUpper - positionLower);
	    this._bufferColor[0] =
		(float) (colorLower[0] * (1 - tmpRatio) + colorUpper[0]
			* tmpRatio);
	    this._bufferColor[1] =
		(float) (colorLower[1] * (1 - tmpRatio) + colorUpper[1]
			* tmpRatio);
	    this._bufferColor[2] =
		(float) (colorLower[2] * (1 - tmpRatio) + colorUpper[2]
			* tmpRatio);
	    this._bufferColor[3] =
		(float) (colorLower[3] * (1 - tmpRatio) + colorUpper[3]
			* tmpRatio);
	}
	else if (this._type == TYPE_DISCRETE)
	{
	    // In discrete mode each band takes its colour unblended, so there are as many colours as
	    // bands.
	    this._bufferColor[0] = this._delimitColors[i][0];
	    this._bufferColor[1] = this._delimitColors[i][1];
	    this._bufferColor[2] = this._delimitColors[i][2];
	    this._bufferColor[3] = this._delimitColors[i][3];
	}

	return this._bufferColor;
    }

    public int getColorBarType()
    {
	return this._type;
    }

    public int getNumDelimiters()
    {
	return this._nDelimiters;
    }

    public float[] getDelimitPositions()
    {
	return this._delimitPositions;
    }

    public float[][] getDelimitColors()
    {
	return this._delimitColors;
    }

    public float getRangeMin()
    {
	return this._rangeMin;
    }

    public float getRangeMax()
    {
	return this._rangeMax;
    }
}
