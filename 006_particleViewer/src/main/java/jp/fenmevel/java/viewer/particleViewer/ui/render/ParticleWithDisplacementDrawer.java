/*
 * Draws particles at base coordinates plus displacement vectors multiplied by a modulus. The base
 * coordinates are kept in a separate array, setModulusForDisplacement rebuilds the shown
 * coordinates from them, and a point moved directly shifts its base by the same amount.
 */
package jp.fenmevel.java.viewer.particleViewer.ui.render;

import jp.fenmevel.java.viewer.particleViewer.model.ParticleModel;

public class ParticleWithDisplacementDrawer extends ParticleDrawer
{
    /**
     * Stored by reference, three floats per point; it stays null until set, and until then both
     * methods below skip the base coordinates.
     */
    private float[] _particleCoordsOfBaseModel = null;

    public ParticleWithDisplacementDrawer(ParticleModel model)
    {
	super(model);
    }

    public void setParticleCoordsOfBaseModel(float[] particleCoordsOfBaseModel)
    {
	this._particleCoordsOfBaseModel = particleCoordsOfBaseModel;
    }

    /**
     * The base coordinates move as far as the shown ones, so the displacement stays on top.
     */
    @Override
    public void setCoordinatesOfPoint(int pointID, float x, float y, float z)
    {
	float[] xyz = { x, y, z };
	for (int k = 0; this._particleCoordsOfBaseModel != null && k < 3; k++)
	{
	    // This line reads the shown coordinates before the super call replaces them. For example,
	    // shown x=5 and base x=3 with new x=8 gives base x=6, so the offset of 2 is kept.
	    this._particleCoordsOfBaseModel[pointID * 3 + k] +=
		xyz[k] - this._particleCoords[pointID * 3 + k];
	}
	super.setCoordinatesOfPoint(pointID, x, y, z);
    }

    /**
     * Each shown coordinate becomes base plus displacement times modulus; for example, base 1,
     * DisplacementX 0.5 and modulus 10 give 6. The base array must hold at least three values per
     * entry of DisplacementX.
     */
    public void setModulusForDisplacement(float modulus)
    {
	float[] displacementX = this._model.getValuesFloat("DisplacementX");
	float[] displacementY = this._model.getValuesFloat("DisplacementY");
	float[] displacementZ = this._model.getValuesFloat("DisplacementZ");
	if (this._particleCoordsOfBaseModel == null || displacementX == null
		|| displacementY == null || displacementZ == null)
	{
	    return;
	}

	int ix3 = 0;
	for (int i = 0; i < displacementX.length; i++)
	{
	    this._particleCoords[ix3] =
		this._particleCoordsOfBaseModel[ix3] + displacementX[i]
			* modulus;
	    this._particleCoords[ix3 + 1] =
		this._particleCoordsOfBaseModel[ix3 + 1] + displacementY[i]
			* modulus;
	    this._particleCoords[ix3 + 2] =
		this._particleCoordsOfBaseModel[ix3 + 2] + displacementZ[i]
			* modulus;
	    ix3 += 3;
	}
	// The mesh is rebuilt only after every point has been recomputed.
	this.setCoordinatesToMesh();
    }
}
