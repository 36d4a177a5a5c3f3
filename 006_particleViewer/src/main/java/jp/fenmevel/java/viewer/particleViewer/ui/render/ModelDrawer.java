/*
 * Declares the operations the renderer needs from an object that draws one model with OpenGL
 * through JOGL. These cover drawing, building vertex buffers, colouring by a named variable
 * through a ColorBarManager, selecting points, and reading or setting per-variable values and
 * ranges.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import com.jogamp.opengl.GLAutoDrawable;

import jp.fenmevel.java.viewer.particleViewer.model.Model;

public interface ModelDrawer
{
    /**
     * The flag tells the implementation whether this call is the first of more than one pass.
     */
    public void draw(GLAutoDrawable gLDrawable, boolean isTransmittedFirstPass);

    public void drawAccelerated(GLAutoDrawable drawable);

    public void clearSelection();

    public void clear(GLAutoDrawable gLDrawable);

    public void initByParticleDistance();

    /**
     * Takes the ColorBarManager so that colours can be set up from the named variable.
     */
    public void initColors(String variableName, ColorBarManager colorBarManager);

    public void initVBO(GLAutoDrawable gLDrawable);

    public Model getModel();

    public void setPoinstStyleRegular(String variable, float pointSize);

    public void setPoinstStyleSpecial(String variable, float pointSize);

    public void setColor(String variable, float[] rgba);

    public void setSelectedID(int shiftState, int id);

    public void setVisible(boolean isVisible);

    public void setVisible(ViewConfiguration viewConfig);

    public void setPartialViewConfiguration(
	    PartialViewConfiguration partialViewConfig, String variableName,
	    ColorBarManager colorBarManager);

    public void setVectorArrowConfiguration(VectorArrowConfiguration config);

    public void setVariableMinMax(String variableName, float[] minMax);

    /**
     * Returns nothing, so any result can only come back through the minMax array the caller passes
     * in.
     */
    public void getVariableMinMax(String variableName, float[] minMax);

    public int[] getVariablesInt(String variableName);

    public int[][] getVariablesInt();

    public float[] getVariablesFloat(String variableName);

    public float[][] getVariablesFloat();

    public String[] getLabelsInt();

    public String[] getLabelsFloat();

    public String[] getLabelsRaw();

    public int[] getSelectedIDs(int shiftState);

    public boolean isSelectedType(int selectState);

    /**
     * Takes a point id and three coordinates for that point.
     */
    public void setCoordinatesOfPoint(int id, float dx, float dy, float dz);

}
