/*
 * Builds a triangle surface mesh over a point cloud, given as a flat x,y,z float array, by
 * wrapping triangles outward from one starting triangle. searchNeighborNodes first buckets the
 * points into a grid of cells sized by the given distance and records each point's nearby points,
 * dropping coincident duplicates. setInitialEdges then picks an extreme point and builds a first
 * triangle. The main loop pops one edge at a time from a stack, chooses the common neighbour of
 * its two ends with the smallest acceptable turn angle, and adds a triangle whose new edges go
 * back on the stack. Per-link valid and in-stack flags stop an edge from being used again; callers
 * run generateMesh, then read getConnectivity.
 */
package jp.fenmevel.java.viewer.particleViewer.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public class SurfaceMeshGeneratorByGiftWrappingAlgorithm {
	//constants
	private final static int NUM_NODES_PER_ELEMENT=3;
	private final static int INVALID_NODE=-1;
	/**
	 * Neighbour search keeps points whose every coordinate difference is at most 1.05 times the
	 * given distance.
	 */
	private final static double COEFFIEICNT_DISTANCE=1.05;
	private final static double ACCEPTABLE_ANGLE_MIN=Math.PI/2.d;
	/**
	 * Upper bound on the shifted turn angle; after the +90 degree shift it accepts raw atan2
	 * angles from 0 up to 198 degrees.
	 */
	private final static double ACCEPTABLE_ANGLE_MAX=5.026548245743669;	//288 degrees
	private final static float VECTOR_X_PLUS[]={1.f,0.f,0.f};
	private final static float VECTOR_X_MINUS[]={-1.f,0.f,0.f};
	private final static float VECTOR_Y_PLUS[]={0.f,1.f,0.f};
	private final static float VECTOR_Y_MINUS[]={0.f,-1.f,0.f};
	private final static float VECTOR_Z_PLUS[]={0.f,0.f,1.f};
	private final static float VECTOR_Z_MINUS[]={0.f,0.f,-1.f};
	/**
	 * Absolute tolerance, used both to scale the relative epsilon and, unscaled, to reject
	 * candidates lying on the edge line and to compare near-equal angles.
	 */
	private final static float EPS_ABS=1e-6f;

	private Logger _logger=null;
	private float _coords[]=null;
	private float _distance=0.f;
	/**
	 * distance*1e-6; edges shorter than this are rejected, and points closer than this are treated
	 * as coincident (squared form below).
	 */
	private double EPS_Relative;
	private double EPS_Relative_2;
	private double THRESHOLD_distane;
	private int _nNodes=0;		//Length of _coords is _nNodes * 3
	private int _nElements=0;
	/**
	 * Capacity of _connectivity in triangles; it doubles whenever _nElements reaches it.
	 */
	private int _nMaxElements=0;
	private int _nEdgesToProcess=0;
	private int _nMaxEdgesToProcess=0;
	/**
	 * Three node indices per triangle, filled in creation order up to _nElements;
	 * _connectivityResult is the trimmed copy that callers see.
	 */
	private int _connectivity[]=null;
	private int _connectivityResult[]=null;
	/**
	 * Per node, the IDs of nearby nodes; null for nodes removed as coincident duplicates. The two
	 * flag arrays below are parallel to it, one entry per link.
	 */
	private int _neighborNodeIDs[][]=null;
	/**
	 * A link turns false once the edge it forms is closed, so it can no longer be popped usefully
	 * or used as a triangle side.
	 */
	private boolean _neighborNodeIsValid[][];
	/**
	 * True while the edge between the two nodes sits on the edge stack, so a second triangle
	 * reaching the same edge closes it instead of pushing it twice.
	 */
	private boolean _neighborNodeIsInStack[][];
	/**
	 * Scratch arrays shared by getCommonNodes/setInitialEdges (which fill them) and getProperNode
	 * (which reads them); they must be filled just before each getProperNode call.
	 */
	private int _bufferNodeIDs[];
	private boolean _bufferIsValidNode[];
	private double _bufferAngles[];
	/**
	 * Whether the points spread along each axis; the first true axis in X, Y, Z order decides how
	 * the starting triangle is found.
	 */
	private boolean _isNonZeroLengthX;
	private boolean _isNonZeroLengthY;
	private boolean _isNonZeroLengthZ;
	/**
	 * Edge stack stored as parallel arrays: the two end nodes plus the unit normal of the triangle
	 * that produced the edge.
	 */
	private int _nodeIDsEdgeP0[];
	private int _nodeIDsEdgeP1[];
	private float _vectorXsOfEdge[];
	private float _vectorYsOfEdge[];
	private float _vectorZsOfEdge[];
	/**
	 * Read by every long loop; once set it is never cleared, so later generateMesh calls on this
	 * instance also return early.
	 */
	volatile boolean _isCanled=false;

	/**
	 * The coordinate array is kept by reference, so changes made to it before generateMesh affect
	 * the mesh.
	 */
	public SurfaceMeshGeneratorByGiftWrappingAlgorithm(float coords[],float distance)
	{
		_logger=Logger.getLogger(getClass().getName());
		_logger.setLevel(Common.GLOBAL_LOG_LEVEL);
		_isCanled=false;

		_coords=coords;
		_distance=distance;
	}
	
	/**
	 * May be called from another thread; the running generateMesh returns at its next check and
	 * leaves the result null.
	 */
	public void cancel(){
		_isCanled=true;
	}
	
	/**
	 * Null until generateMesh completes, and also after invalid input, cancellation or failure to
	 * find a starting triangle.
	 */
	public int[] getConnectivity(){
		return _connectivityResult;
	}

	public void generateMesh()
	{
		generateMeshImpl();
	}

	private void generateMeshImpl()
	{
		_connectivityResult=null;

		// Rejects null, empty or non-multiple-of-3 coordinates and non-positive distances, leaving
		// the result null.
		if (_coords==null || _coords.length<=0 || _coords.length%3!=0 || _distance<=0.f)
		{
			if (_logger!=null){
				if (_coords==null){
					_logger.info("The array of coordinates is null.");
				}
				else{
					if ((_coords.length%3!=0)){
						_logger.info("The length of the array of coordinates must be multiple of 3 : _coordsRaw.length="+_coords.length);
					}
				}
			}
			return;
		}

		// init must run first: it sets _nNodes and the tolerances that searchNeighborNodes uses.
		init();

		searchNeighborNodes();
		if (_isCanled){
			return;
		}
		

		// All points identical, so there is no axis from which to start wrapping.
		if (_isNonZeroLengthX==false && _isNonZeroLengthY==false && _isNonZeroLengthZ==false)
		{
			if (_logger!=null)
				_logger.info("Range of coordinate of X,Y,Z are zero.");
			return;
		}

		//set the initial triangle
		if (setInitialEdges()==false)
		{
			if (_logger!=null)
				_logger.info("Failed to set initial edges.");
			return;
		}

		//start gift wrapping
		int nodeIDP0;
		int nodeIDP1;
		float vectorX,vectorY,vectorZ;
		int nCommonNodes;
		int nodeIDP2;

		// Depth-first: the most recently pushed edge is processed next, so the mesh grows from the
		// latest triangle.
		while(_nEdgesToProcess>0)
		{
			if (_isCanled){
				return;
			}
			
			//get data of edge
			nodeIDP0=_nodeIDsEdgeP0[_nEdgesToProcess-1];
			// Popped edges run p0->p1 as stored by addTriangle; the normal belongs to the triangle
			// already on that edge.
			nodeIDP1=_nodeIDsEdgeP1[_nEdgesToProcess-1];

			vectorX=_vectorXsOfEdge[_nEdgesToProcess-1];
			vectorY=_vectorYsOfEdge[_nEdgesToProcess-1];
			vectorZ=_vectorZsOfEdge[_nEdgesToProcess-1];

			_nEdgesToProcess--;

			// Returns 0 when the edge is already closed, which is how a closed link that was
			// pushed again is dropped without a triangle.
			nCommonNodes=getCommonNodes(nodeIDP0,nodeIDP1);

			//get node ID that makes minimum acceptable angle
			nodeIDP2=INVALID_NODE;
			if (nCommonNodes>0)
				nodeIDP2=getProperNode(nodeIDP0,nodeIDP1,vectorX,vectorY,vectorZ,nCommonNodes);

			//disable neighbor nodes
			disableNeighbor(nodeIDP0,nodeIDP1);

			// The edge is closed either way; with no suitable candidate it is just abandoned.
			if (nodeIDP2==INVALID_NODE)
				continue;

			//add triangle and edges to stack
			boolean isFirst=false;
			// Passing p1,p0 reverses the shared edge, so the new triangle is wound the same way as
			// its neighbour; isFirst false keeps the popped edge from being pushed again.
			addTriangle(nodeIDP1,nodeIDP0,nodeIDP2,isFirst);
		}

		// Copies only complete triples into an array sized by the final triangle count, dropping
		// the spare capacity.
		int nElementsBeforeRemove=_nElements;

		//copy connectivity
		_connectivityResult=new int[_nElements*NUM_NODES_PER_ELEMENT];
		int countX3=0;

		for(int i=0,ix3=0;i<nElementsBeforeRemove;i++,ix3+=3)
		{
			int p0=_connectivity[ix3];
			int p1=_connectivity[ix3+1];
			int p2=_connectivity[ix3+2];
			if (p0!=INVALID_NODE && p1!=INVALID_NODE && p2!=INVALID_NODE)
			{
				_connectivityResult[countX3]=p0;
				_connectivityResult[countX3+1]=p1;
				_connectivityResult[countX3+2]=p2;
				countX3+=3;
			}
		}

	}

	private void init()
	{
		//constants
		_nNodes=_coords.length/3;

		EPS_Relative=_distance*EPS_ABS;
		EPS_Relative_2=EPS_Relative*EPS_Relative;
		// Example: distance 2.0 gives a neighbour threshold of 2.1 per axis and an epsilon of
		// 2e-6.
		THRESHOLD_distane=_distance*COEFFIEICNT_DISTANCE;

		//elements
		_nElements=0;
		// Initial guess of 1.5 triangles per node, e.g. 100 nodes start with room for 150
		// triangles (450 ints); both arrays grow by doubling.
		_nMaxElements=(int)(_nNodes*1.5f);

		_connectivity=new int[_nMaxElements*NUM_NODES_PER_ELEMENT];

		//edges to be processed
		_nEdgesToProcess=0;
		_nMaxEdgesToProcess=_nMaxElements;
		_nodeIDsEdgeP0=new int[_nMaxEdgesToProcess];
		_nodeIDsEdgeP1=new int[_nMaxEdgesToProcess];
		_vectorXsOfEdge=new float[_nMaxEdgesToProcess];
		_vectorYsOfEdge=new float[_nMaxEdgesToProcess];
		_vectorZsOfEdge=new float[_nMaxEdgesToProcess];
	}

	/**
	 * Starts from the point with the smallest coordinate on the first spread axis, which lies on
	 * the outer hull along that axis. It finds a second point by sweeping around a fixed axis and
	 * a third by the normal search used for every edge. Returns false if either search finds
	 * nothing.
	 */
	private boolean setInitialEdges()
	{
		boolean isSuccess=false;

		int nodeIDP0=0;
		float min=Float.POSITIVE_INFINITY;
		for(int i=0,ix3=0;i<_nNodes;i++,ix3+=3)
		{
			float x=_coords[ix3];
			float y=_coords[ix3+1];
			float z=_coords[ix3+2];

			float tmp=0.f;

			if (_isNonZeroLengthX)
				tmp=x;
			else if (_isNonZeroLengthY)
				tmp=y;
			else if (_isNonZeroLengthZ)
				tmp=z;
			// Strict comparison keeps the lowest index on ties; points with no neighbours cannot
			// start a triangle and are skipped.
			if (min>tmp)
			{
				int tmpNeighbors[]=_neighborNodeIDs[i];
				if (tmpNeighbors!=null && tmpNeighbors.length>0)
				{
					min=tmp;
					nodeIDP0=i;
				}
			}
		}

		//Get neiborhood ID of nodeIDP0
		int nNodesOfBuffer=0;
		// The start point's whole neighbour list is the candidate set for the second node.
		int tmpNeighbors[]=_neighborNodeIDs[nodeIDP0];
		boolean tmpIsValid[]=_neighborNodeIsValid[nodeIDP0];

		nNodesOfBuffer=tmpNeighbors.length;
		for(int i=0;i<nNodesOfBuffer;i++)
		{
			_bufferNodeIDs[i]=tmpNeighbors[i];
			_bufferIsValidNode[i]=tmpIsValid[i];
		}

		float tmpV1X=0.f,tmpV1Y=0.f,tmpV1Z=0.f;
		float tmpV2X=0.f,tmpV2Y=0.f,tmpV2Z=0.f;
		// Reference frame for the sweep: for an X spread, v1 = +Y and the outward direction is -X
		// (away from the minimum), so v1 x normal = +Z.
		if (_isNonZeroLengthX)
		{
			tmpV1X=VECTOR_Y_PLUS[0];
			tmpV1Y=VECTOR_Y_PLUS[1];
			tmpV1Z=VECTOR_Y_PLUS[2];
			tmpV2X=VECTOR_X_MINUS[0];
			tmpV2Y=VECTOR_X_MINUS[1];
			tmpV2Z=VECTOR_X_MINUS[2];
		}
		else if (_isNonZeroLengthY)
		{
			tmpV1X=VECTOR_X_MINUS[0];
			tmpV1Y=VECTOR_X_MINUS[1];
			tmpV1Z=VECTOR_X_MINUS[2];
			tmpV2X=VECTOR_Y_MINUS[0];
			tmpV2Y=VECTOR_Y_MINUS[1];
			tmpV2Z=VECTOR_Y_MINUS[2];
		}
		else if (_isNonZeroLengthZ)
		{
			tmpV1X=VECTOR_Y_PLUS[0];
			tmpV1Y=VECTOR_Y_PLUS[1];
			tmpV1Z=VECTOR_Y_PLUS[2];
			tmpV2X=VECTOR_Z_MINUS[0];
			tmpV2Y=VECTOR_Z_MINUS[1];
			tmpV2Z=VECTOR_Z_MINUS[2];
		}

		// Wider range than the per-edge search: shifted angles from 90 to 360 degrees, i.e. raw 0
		// to 270 degrees.
		double angleMin=ACCEPTABLE_ANGLE_MIN;
		double angleMax=Math.PI*2.d;

		// Example in the X case: a neighbour straight along +Z gets atan2(1,0)+90 = 180 degrees,
		// one along +X gets 270 and one along -Z gets 360, so +Z wins.
		int nodeIDP1=getProperNode(nodeIDP0,tmpV1X,tmpV1Y,tmpV1Z,tmpV2X,tmpV2Y,tmpV2Z,nNodesOfBuffer,angleMin,angleMax);

		if (nodeIDP1==INVALID_NODE)
			return false;


		//Second Node(nodeIDP1) is determined; get the normal used to search the third node
		float tmpV3X=0.f,tmpV3Y=0.f,tmpV3Z=0.f;
		{
			// The normal for the third-node search is (P1-P0) x v1, made unit length, so it is
			// perpendicular to both the first edge and the sweep axis.
			double x0=_coords[nodeIDP0*3];
			double y0=_coords[nodeIDP0*3+1];
			double z0=_coords[nodeIDP0*3+2];
			double x1=_coords[nodeIDP1*3];
			double y1=_coords[nodeIDP1*3+1];
			double z1=_coords[nodeIDP1*3+2];
			double vx=x1-x0;
			double vy=y1-y0;
			double vz=z1-z0;
			double tmpVX=vy*tmpV1Z-vz*tmpV1Y;
			double tmpVY=vz*tmpV1X-vx*tmpV1Z;
			double tmpVZ=vx*tmpV1Y-vy*tmpV1X;
			double tmpLength=Math.sqrt(tmpVX*tmpVX+tmpVY*tmpVY+tmpVZ*tmpVZ);
			tmpV3X=(float)(tmpVX/tmpLength);
			tmpV3Y=(float)(tmpVY/tmpLength);
			tmpV3Z=(float)(tmpVZ/tmpLength);
		}

		// Fills the shared buffers with the points near both P0 and P1, which is what the call
		// below searches.
		nNodesOfBuffer=getCommonNodes(nodeIDP0,nodeIDP1);
		// Called with P1,P0 so the edge direction runs P1->P0, matching how popped edges are
		// searched later.
		int nodeIDP2=getProperNode(nodeIDP1,nodeIDP0,tmpV3X,tmpV3Y,tmpV3Z,nNodesOfBuffer);

		if (nodeIDP2==INVALID_NODE)
			return false;

		//Third Node(nodeIDP2) is determined
		isSuccess=true;

		//add into the stack
		{
			// isFirst also pushes the P0->P1 edge, so all three sides of the first triangle go on
			// the stack.
			boolean isFirst=true;
			addTriangle(nodeIDP0,nodeIDP1,nodeIDP2,isFirst);
		}

		return isSuccess;
	}

	/**
	 * Edge form of the search: builds the unit vector p0->p1 and searches with the per-edge angle
	 * window of 90 to 288 degrees.
	 */
	private int getProperNode(int p0,int p1,float normalX,float normalY,float normalZ,int nNodeIDs)
	{
		int p0x3=p0*3,p1x3=p1*3;

		float x0=_coords[p0x3],y0=_coords[p0x3+1],z0=_coords[p0x3+2];
		float x1=_coords[p1x3],y1=_coords[p1x3+1],z1=_coords[p1x3+2];

		//get v1
		double v1x=x1-x0,v1y=y1-y0,v1z=z1-z0;

		double length=Math.sqrt(v1x*v1x+v1y*v1y+v1z*v1z);

		// A degenerate edge would give a zero-length direction and unusable angles.
		if (length<EPS_Relative)	//too short edge
			return INVALID_NODE;

		float vxFloat=(float) (v1x/length);
		float vyFloat=(float) (v1y/length);
		float vzFloat=(float) (v1z/length);

		return getProperNode( p0, vxFloat,vyFloat,vzFloat, normalX, normalY, normalZ,nNodeIDs, ACCEPTABLE_ANGLE_MIN, ACCEPTABLE_ANGLE_MAX);
	}


	/**
	 * Looks through the buffered candidates for the one with the smallest angle, measured around
	 * the axis (vx,vy,vz) through p0, starting from the given normal and turning toward axis x
	 * normal. Candidates whose link is invalid are only replaced by a valid candidate at
	 * essentially the same angle. Returns INVALID_NODE if none qualifies.
	 */
	private int getProperNode(int p0,float vx,float vy,float vz,float normalX,float normalY,float normalZ,int nNodeIDs,double angleAcceptableMin,double angleAcceptableMax)
	{
		//set coordinate
		int p0x3=p0*3;
		double x0=_coords[p0x3],y0=_coords[p0x3+1],z0=_coords[p0x3+2];

		double v1x=vx,v1y=vy,v1z=vz;
		double v2x=normalX,v2y=normalY,v2z=normalZ;

		// v3 completes a frame with v2: s is a candidate's component along the normal and t its
		// component along v3.
		double v3x=v1y*v2z-v1z*v2y;
		double v3y=v1z*v2x-v1x*v2z;
		double v3z=v1x*v2y-v1y*v2x;	//cross product (= (v1 cross normal))

		int nodeIDOfProper=INVALID_NODE;
		boolean isValid=true;
		double angleMin=0.f;
		boolean flgHit=false;

		// Every candidate gets an angle stored in _bufferAngles, even one outside the window, for
		// the fallback scan below.
		for(int i=0;i<nNodeIDs;i++)
		{
			int tmpNodeID=_bufferNodeIDs[i];
			boolean tmpIsValid=_bufferIsValidNode[i];

			//get candidated coordinate
			int tmpNodeIDx3=tmpNodeID*3;
			double tmpX=_coords[tmpNodeIDx3],tmpY=_coords[tmpNodeIDx3+1],tmpZ=_coords[tmpNodeIDx3+2];

			//get vector
			double tmpVX=tmpX-x0,tmpVY=tmpY-y0,tmpVZ=tmpZ-z0;

			//get normal component
			double V_V2=tmpVX*v2x+tmpVY*v2y+tmpVZ*v2z;
			double V_V3=tmpVX*v3x+tmpVY*v3y+tmpVZ*v3z;
			double s=V_V2,t=V_V3;

			// A candidate lying on the axis line has no direction around it; infinity keeps it out
			// of both the choice and the fallback.
			if (Math.abs(s)<EPS_ABS && Math.abs(t)<EPS_ABS)
			{
				_bufferAngles[i]=Double.POSITIVE_INFINITY;
				continue;
			}
			// Maps to 0..2pi, then the shift below gives pi/2..5pi/2; e.g. a point along the
			// normal (t=0, s>0) scores 90 degrees, the lowest possible.
			double angle=Math.atan2(t,s);
			if (angle<0.d) 
				angle=angle+Math.PI*2.d;

			// change range of angle
			angle+=Math.PI/2.d;
			_bufferAngles[i]=angle;
			// Ties keep the earlier buffer entry because only a strictly smaller angle replaces
			// the current choice.
			if (!(angle>=angleAcceptableMin && angle<=angleAcceptableMax)) 
				continue;	//out of the acceptable range
			if (!flgHit)
			{
				nodeIDOfProper=tmpNodeID;
				isValid=tmpIsValid;
				angleMin=angle;
				flgHit=true;
			}
			else
			{
				if (angleMin>angle)
				{
					nodeIDOfProper=tmpNodeID;
					isValid=tmpIsValid;
					angleMin=angle;
				}
			}
		}

		// The best candidate's link is already closed; accept the first valid buffered node whose
		// stored angle is at most the minimum plus EPS_ABS.
		if (isValid==false)
		{
			//search a node of minimum angle
			for(int i=0;i<nNodeIDs;i++)
			{
				int tmpNodeID=_bufferNodeIDs[i];
				boolean tmpIsValid=_bufferIsValidNode[i];
				double angle=_bufferAngles[i];

				if (angle<=angleMin+EPS_ABS && tmpIsValid)
				{
					nodeIDOfProper=tmpNodeID;
					isValid=tmpIsValid;
					angleMin=angle;
					break;
				}
			}
		}
		// No valid replacement, or no candidate in range, both yield INVALID_NODE.
		if (!isValid) 
			nodeIDOfProper=INVALID_NODE;

		return nodeIDOfProper;
	}

	/**
	 * Fills the shared buffers with nodes in both p0's and p1's neighbour lists and returns their
	 * count. A common node's flag is valid only if both its links are. Returns 0 for removed nodes
	 * or when the p0-p1 link is already closed.
	 */
	private int getCommonNodes(int p0, int p1)
	{
		//p0 and p1 connect each other

		int neighborNodeP0[]=_neighborNodeIDs[p0];
		int neighborNodeP1[]=_neighborNodeIDs[p1];
		boolean isValidNeighborNodeP0[]=_neighborNodeIsValid[p0];
		boolean isValidNeighborNodeP1[]=_neighborNodeIsValid[p1];

		if (neighborNodeP0==null || neighborNodeP1==null || isValidNeighborNodeP0==null || isValidNeighborNodeP1==null)
		{
			return 0;
		}

		// Only p0's side of the link is checked; the buffer never outgrows its size because common
		// nodes cannot outnumber p0's list.
		for(int i=0;i<neighborNodeP0.length;i++)
		{
			if (neighborNodeP0[i]==p1)
			{
				if (isValidNeighborNodeP0[i]==false)
				{
					return 0;
				}
				break;
			}
		}

		// Nested scan costs the product of the two list lengths; lists hold no duplicates, so each
		// common node appears once.
		int nCommonNodes=0;

		for(int i=0;i<neighborNodeP0.length;i++)
		{
			int tmpNodeIDP0=neighborNodeP0[i];
			boolean tmpIsValidP0=isValidNeighborNodeP0[i];

			for(int j=0;j<neighborNodeP1.length;j++)
			{
				int tmpNodeIDP1=neighborNodeP1[j];
				boolean tmpIsValidP1=isValidNeighborNodeP1[j];

				if (tmpNodeIDP0==tmpNodeIDP1)
				{
					_bufferNodeIDs[nCommonNodes]=tmpNodeIDP0;
					_bufferIsValidNode[nCommonNodes]=tmpIsValidP0 && tmpIsValidP1;
					nCommonNodes++;
				}
			}
		}

		return nCommonNodes;
	}

	/**
	 * Computes the unit normal (p1-p0) x (p2-p0), which follows the p0,p1,p2 winding. It pushes
	 * the new edges with that normal so each later search starts from this triangle's face, then
	 * records the triangle.
	 */
	private void addTriangle(int p0, int p1, int p2,boolean isFirst)
	{
		int p0x3=p0*3,p1x3=p1*3,p2x3=p2*3;
		float x0=_coords[p0x3],y0=_coords[p0x3+1],z0=_coords[p0x3+2];
		float x1=_coords[p1x3],y1=_coords[p1x3+1],z1=_coords[p1x3+2];
		float x2=_coords[p2x3],y2=_coords[p2x3+1],z2=_coords[p2x3+2];

		//get normal
		double v1x=x1-x0;
		double v1y=y1-y0;
		double v1z=z1-z0;

		double v2x=x2-x0;
		double v2y=y2-y0;
		double v2z=z2-z0;

		double vx=v1y*v2z-v1z*v2y;
		double vy=v1z*v2x-v1x*v2z;
		double vz=v1x*v2y-v1y*v2x;

		double length=Math.sqrt(vx*vx+vy*vy+vz*vz);

		float vxFloat=(float) (vx/length);
		float vyFloat=(float) (vy/length);
		float vzFloat=(float) (vz/length);

		//add triangle
		if (isFirst)
			addEdgeToStack(p0,p1,vxFloat,vyFloat,vzFloat);
		// Edges are pushed head to tail (p1->p2, p2->p0, plus p0->p1 when first), so each runs the
		// way the triangle winds.
		addEdgeToStack(p1,p2,vxFloat,vyFloat,vzFloat);
		addEdgeToStack(p2,p0,vxFloat,vyFloat,vzFloat);
		addElement(p0,p1,p2);
	}

	/**
	 * If the link is already in the stack from either side, a second triangle now shares it:
	 * instead of pushing, the link is marked closed. Otherwise the edge is pushed and flagged as
	 * in the stack. A link closed earlier is not in the stack, so it can be pushed again;
	 * getCommonNodes then drops it when it is popped.
	 */
	private void addEdgeToStack(int p0, int p1, float vx, float vy, float vz)
	{
		boolean toAdd=true;

		boolean flgIsInStackP0 = false;
		for(int i=0;i<_neighborNodeIDs[p0].length;i++){
			int tmpNodeID = _neighborNodeIDs[p0][i];
			if (tmpNodeID==p1){
				flgIsInStackP0 = _neighborNodeIsInStack[p0][i];
				break;
			}
		}
		boolean flgIsInStackP1 = false;
		for(int i=0;i<_neighborNodeIDs[p1].length;i++){
			int tmpNodeID = _neighborNodeIDs[p1][i];
			if (tmpNodeID==p0){
				flgIsInStackP1 = _neighborNodeIsInStack[p1][i];
				break;
			}
		}
		if ( flgIsInStackP0 || flgIsInStackP1 ){
			toAdd = false;
		}
	
		if (toAdd)
		{
			//resize if necessary
			if (_nEdgesToProcess==_nMaxEdgesToProcess)
				extendEdgeArrays();

			// Slot _nEdgesToProcess is the top of the stack; the pop in the main loop reads index
			// _nEdgesToProcess-1.
			_nodeIDsEdgeP0[_nEdgesToProcess]=p0;
			_nodeIDsEdgeP1[_nEdgesToProcess]=p1;

			_vectorXsOfEdge[_nEdgesToProcess]=vx;
			_vectorYsOfEdge[_nEdgesToProcess]=vy;
			_vectorZsOfEdge[_nEdgesToProcess]=vz;

			_nEdgesToProcess++;
		}
		
		
		//Validate and set status which is in stack
		for(int i=0;i<_neighborNodeIDs[p0].length;i++)
		{
			int tmpNodeID=_neighborNodeIDs[p0][i];
			if (tmpNodeID!=p1) continue;
			// Both directions of the link are updated so later checks from either end agree.
			if (toAdd==false)
			{
				_neighborNodeIsValid[p0][i]=false;
			}
			_neighborNodeIsInStack[p0][i] = toAdd;

			break;
		}
		for(int i=0;i<_neighborNodeIDs[p1].length;i++)
		{
			int tmpNodeID=_neighborNodeIDs[p1][i];
			if (tmpNodeID!=p0) continue;
			if (toAdd==false)
			{
				_neighborNodeIsValid[p1][i]=false;
			}
			_neighborNodeIsInStack[p1][i] = toAdd;
			break;
		}
	}
	
	/**
	 * Builds the per-node neighbour lists with a uniform grid of cubes of side distance, so each
	 * point compares only against the 27 cells around it instead of all points. Also sets the
	 * per-axis spread flags and sizes the shared scratch buffers.
	 */
	private void searchNeighborNodes()
	{
		_neighborNodeIDs=new int[_nNodes][];
		_neighborNodeIsValid=new boolean[_nNodes][];
		_neighborNodeIsInStack=new boolean[_nNodes][];

		// Cleared for a point found to coincide with an earlier-processed point; such points get
		// null lists and are purged from the lists of others.
		boolean toUse[]=new boolean[_nNodes];
		Arrays.fill(toUse, true);
		
		// calculate min and max of range
		float minX=0.f,minY=0.f,minZ=0.f;
		float maxX=0.f,maxY=0.f,maxZ=0.f;
		// Bounding box of all points, seeded from point 0.
		for(int i=0,ix3=0;i<_nNodes;i++,ix3+=3)
		{
			if (_isCanled){
				return;
			}
			//check coordinate
			float x=_coords[ix3],y=_coords[ix3+1],z=_coords[ix3+2];
			if (i==0)
			{
				minX=x;
				minY=y;
				minZ=z;

				maxX=x;
				maxY=y;
				maxZ=z;
			}
			else
			{
				if (minX>x) minX=x;
				if (minY>y) minY=y;
				if (minZ>z) minZ=z;

				if (maxX<x) maxX=x;
				if (maxY<y) maxY=y;
				if (maxZ<z) maxZ=z;
			}
		}

		// Exact float comparison: any difference at all counts as spread.
		_isNonZeroLengthX=(minX!=maxX);
		_isNonZeroLengthY=(minY!=maxY);
		_isNonZeroLengthZ=(minZ!=maxZ);

		// The half-cell margin keeps the minimum point off a cell boundary. Example: x in 0..10
		// with distance 2 gives minX=-1 and (int)(11/2)+1 = 6 cells; x=10 falls in cell 5, the
		// last.
		minX-=_distance/2.f;
		minY-=_distance/2.f;
		minZ-=_distance/2.f;


		int nBucketsX=(int)((maxX-minX)/_distance)+1;
		int nBucketsY=(int)((maxY-minY)/_distance)+1;
		int nBucketsZ=(int)((maxZ-minZ)/_distance)+1;
		
		// Two-pass fill: pass 0 counts points per cell and allocates exact-size arrays, pass 1
		// resets the counts and reuses them as write cursors.
		int bucketsCount[][][]=new int[nBucketsX][nBucketsY][nBucketsZ];

		int buckets[][][][]=new int[nBucketsX][nBucketsY][nBucketsZ][];
		
		for(int loop=0;loop<2;loop++)
		{
			if (_isCanled) {
				return;
			}
			for(int iZ=0;iZ<nBucketsZ;iZ++)
			{
				if (_isCanled) {
					return;
				}
				for(int iY=0;iY<nBucketsY;iY++)
				{
					if (_isCanled) {
						return;
					}
					for(int iX=0;iX<nBucketsX;iX++)
					{
						bucketsCount[iX][iY][iZ]=0;
					}
				}
			}

			for(int i=0,ix3=0;i<_nNodes;i++,ix3+=3)
			{
				if (_isCanled) {
					return;
				}
				float x=_coords[ix3],y=_coords[ix3+1],z=_coords[ix3+2];

				int xInt=(int)((x-minX)/_distance);
				int yInt=(int)((y-minY)/_distance);
				int zInt=(int)((z-minZ)/_distance);

				// Counts were zeroed at the start of this pass, so the current count is the next
				// free slot in the cell array allocated by pass 0.
				if (loop==1)
				{
					int tmpIndex=bucketsCount[xInt][yInt][zInt];
					buckets[xInt][yInt][zInt][tmpIndex]=i;
				}

				bucketsCount[xInt][yInt][zInt]++;
			}

			if (loop==0)
			{
				//allocate
				for(int iZ=0;iZ<nBucketsZ;iZ++)
				{
					if (_isCanled) {
						return;
					}
					for(int iY=0;iY<nBucketsY;iY++)
					{
						if (_isCanled) {
							return;
						}
						for(int iX=0;iX<nBucketsX;iX++)
						{
							if (_isCanled) {
								return;
							}
							int tmpCount=bucketsCount[iX][iY][iZ];

							if (tmpCount>0)
								buckets[iX][iY][iZ]=new int[tmpCount];
							else
								buckets[iX][iY][iZ]=null;
						}
					}
				}
			}
		}

		double EPS_relative_2=EPS_Relative*EPS_Relative;

		ArrayList<Integer> listNeighbor=new ArrayList<Integer>();

		int maxNumNeghbors=0;

		for(int i=0,ix3=0;i<_nNodes;i++,ix3+=3)
		{
			if (_isCanled) {
				return;
			}

			int nodeID=i;

			// This point already coincided with an earlier point, so it takes no part in the mesh.
			if (toUse[nodeID] == false) {
				// remove this node from neighborhoods
				_neighborNodeIDs[i]=null;
				_neighborNodeIsValid[i]=null;
				_neighborNodeIsInStack[i]=null;
				continue;
			}
			
			listNeighbor.clear();

			float xI=_coords[ix3];
			float yI=_coords[ix3+1];
			float zI=_coords[ix3+2];

			int xInt=(int)((xI-minX)/_distance);
			int yInt=(int)((yI-minY)/_distance);
			int zInt=(int)((zI-minZ)/_distance);

			// The search block is the point's cell plus one cell on each side, clamped to the
			// grid.
			int xIntMin=xInt-1,yIntMin=yInt-1,zIntMin=zInt-1;
			int xIntMax=xInt+1,yIntMax=yInt+1,zIntMax=zInt+1;

			if (xIntMin<0) xIntMin=0;
			if (yIntMin<0) yIntMin=0;
			if (zIntMin<0) zIntMin=0;

			if (xIntMax>=nBucketsX) xIntMax=nBucketsX-1;
			if (yIntMax>=nBucketsY) yIntMax=nBucketsY-1;
			if (zIntMax>=nBucketsZ) zIntMax=nBucketsZ-1;

			for(int jZ=zIntMin;jZ<=zIntMax;jZ++)
				for(int jY=yIntMin;jY<=yIntMax;jY++)
					for(int jX=xIntMin;jX<=xIntMax;jX++)
					{
						int tmpList[]=buckets[jX][jY][jZ];

						if (tmpList==null || tmpList.length==0) 
							continue;

						for(int j=0;j<tmpList.length;j++)
						{
							int tmpNodeID=tmpList[j];
							if (tmpNodeID==nodeID) 
								continue;

							int tmpNodeIDx3=tmpNodeID*3;
							float xJ=_coords[tmpNodeIDx3]; 
							float yJ=_coords[tmpNodeIDx3+1];
							float zJ=_coords[tmpNodeIDx3+2];

							double diffx=Math.abs(xI-xJ), diffy=Math.abs(yI-yJ), diffz=Math.abs(zI-zJ);
							// Per-axis test, so the accepted region is a cube of half-width
							// 1.05*distance, further limited to the searched cells.
							if (diffx>THRESHOLD_distane || 
								diffy>THRESHOLD_distane || 
								diffz>THRESHOLD_distane)
								continue;
							
							// add neighbor node if near nodes is narrower than THRESHOLD_distane
							double distanceSQ=diffx*diffx+diffy*diffy+diffz*diffz;

							// Points within the tiny epsilon are duplicates: the later-visited one
							// is marked unused, so of a coincident pair the lower index survives.
							if (distanceSQ>EPS_relative_2)
							{
								listNeighbor.add(tmpNodeID);
							}
							else
							{
								// coincident node is not used
								toUse[tmpNodeID]=false;
								continue;
							}
						}
					}

			// The longest list bounds any common-node count, so it sizes the scratch buffers
			// below.
			int nNodeNeighbor=listNeighbor.size();

			if (maxNumNeghbors<nNodeNeighbor) 
				maxNumNeghbors=nNodeNeighbor;

			int tmpArray[]=new int[nNodeNeighbor];
			for(int j=0;j<nNodeNeighbor;j++)
			{
				tmpArray[j]=listNeighbor.get(j);
			}

			// Every link starts valid and outside the stack.
			_neighborNodeIDs[i]=tmpArray;
			_neighborNodeIsValid[i]=new boolean[nNodeNeighbor];
			_neighborNodeIsInStack[i]=new boolean[nNodeNeighbor];
			Arrays.fill(_neighborNodeIsValid[i], true);
			Arrays.fill(_neighborNodeIsInStack[i], false);
		}

		// coincident nodes marked as unused are removed from the neighbor lists
		for(int i=0;i<_nNodes;i++)
		{
			// Lists built before a duplicate was marked can still name it; this pass compacts them
			// and resets the flags for the shortened list.
			int tmpArray[]=_neighborNodeIDs[i];
			if (tmpArray==null) continue;
			int nUsed=0;
			for(int j=0;j<tmpArray.length;j++)
			{
				if (toUse[tmpArray[j]])
					tmpArray[nUsed++]=tmpArray[j];
			}
			if (nUsed<tmpArray.length)
			{
				_neighborNodeIDs[i]=Arrays.copyOf(tmpArray,nUsed);
				_neighborNodeIsValid[i]=new boolean[nUsed];
				_neighborNodeIsInStack[i]=new boolean[nUsed];
				Arrays.fill(_neighborNodeIsValid[i], true);
				Arrays.fill(_neighborNodeIsInStack[i], false);
			}
		}

		// Sized from the lengths before the purge, which can only be at least as long as the final
		// lists.
		_bufferNodeIDs=new int[maxNumNeghbors];
		_bufferIsValidNode=new boolean[maxNumNeghbors];
		_bufferAngles=new double[maxNumNeghbors];
	}

	/**
	 * Marks the popped edge's link closed and off the stack in both directions, so getCommonNodes
	 * later returns 0 for it and addEdgeToStack treats it as no longer pending.
	 */
	private void disableNeighbor(int p0, int p1)
	{
		int tmpNodeIDs[]=_neighborNodeIDs[p0];
		boolean tmpIsValids[]=_neighborNodeIsValid[p0];
		boolean tmpIsInStacks[]=_neighborNodeIsInStack[p0];
		if (tmpNodeIDs!=null && tmpIsValids!=null && tmpIsInStacks!=null)
		{
			for(int i=0;i<tmpNodeIDs.length;i++)
			{
				int tmpNodeID=tmpNodeIDs[i];
				if (tmpNodeID==p1)
				{
					tmpIsValids[i]=false;
					tmpIsInStacks[i]=false;
					break;
				}
			}
		}

		tmpNodeIDs=_neighborNodeIDs[p1];
		tmpIsValids=_neighborNodeIsValid[p1];
		tmpIsInStacks=_neighborNodeIsInStack[p1];
		if (tmpNodeIDs!=null && tmpIsValids!=null && tmpIsInStacks!=null)
		{
			for(int i=0;i<tmpNodeIDs.length;i++)
			{
				int tmpNodeID=tmpNodeIDs[i];
				if (tmpNodeID==p0)
				{
					tmpIsValids[i]=false;
					tmpIsInStacks[i]=false;
					return;
				}
			}
		}
	}

	/**
	 * Doubles the triangle capacity, keeping the existing triples.
	 */
	private void extendEelementArrays()
	{
		_nMaxElements*=2;
		_connectivity=extendArrayInt(_connectivity,_nMaxElements*NUM_NODES_PER_ELEMENT);
	}

	/**
	 * Doubles the edge stack capacity, growing all five parallel arrays together so indices stay
	 * aligned.
	 */
	private void extendEdgeArrays()
	{
		_nMaxEdgesToProcess*=2;

		_nodeIDsEdgeP0=extendArrayInt(_nodeIDsEdgeP0,_nMaxEdgesToProcess);
		_nodeIDsEdgeP1=extendArrayInt(_nodeIDsEdgeP1,_nMaxEdgesToProcess);
		_vectorXsOfEdge=extendArrayFloat(_vectorXsOfEdge,_nMaxEdgesToProcess);
		_vectorYsOfEdge=extendArrayFloat(_vectorYsOfEdge,_nMaxEdgesToProcess);
		_vectorZsOfEdge=extendArrayFloat(_vectorZsOfEdge,_nMaxEdgesToProcess);
	}

	/**
	 * Returns a new array of lengthNew holding a copy of the old contents and zeros after them;
	 * null stays null. lengthNew must not be smaller than the old length.
	 */
	private static int[] extendArrayInt(int arrayRaw[],int lengthNew)
	{
		int tmpArray[]=null;
		if (arrayRaw!=null)
		{
			tmpArray=new int[lengthNew];
			for(int i=0;i<arrayRaw.length;i++)
			{
				tmpArray[i]=arrayRaw[i];
			}
		}

		return tmpArray;
	}

	/**
	 * Same growth copy as extendArrayInt, for boolean arrays (new slots false).
	 */
	private static boolean[] extendArrayBoolean(boolean arrayRaw[],int lengthNew)
	{
		boolean tmpArray[]=null;
		if (arrayRaw!=null)
		{
			tmpArray=new boolean[lengthNew];
			for(int i=0;i<arrayRaw.length;i++)
			{
				tmpArray[i]=arrayRaw[i];
			}
		}

		return tmpArray;
	}

	/**
	 * Same growth copy as extendArrayInt, for float arrays.
	 */
	private float[] extendArrayFloat(float arrayRaw[],int lengthNew)
	{
		float tmpArray[]=null;
		if (arrayRaw!=null)
		{
			tmpArray=new float[lengthNew];
			for(int i=0;i<arrayRaw.length;i++)
			{
				tmpArray[i]=arrayRaw[i];
			}
		}

		return tmpArray;
	}

	/**
	 * Same growth copy as extendArrayInt, for double arrays.
	 */
	private double[] extendArrayDouble(double arrayRaw[],int lengthNew)
	{
		double tmpArray[]=null;
		if (arrayRaw!=null)
		{
			tmpArray=new double[lengthNew];
			for(int i=0;i<arrayRaw.length;i++)
			{
				tmpArray[i]=arrayRaw[i];
			}
		}

		return tmpArray;
	}

	/**
	 * Appends a triangle, growing storage first when it is full; _nElements is the count of stored
	 * triangles.
	 */
	private void addElement(int p0, int p1, int p2)
	{
		//resize if necessary
		if (_nElements==_nMaxElements)
			extendEelementArrays();

		int elementID=_nElements;
		setElement(elementID,p0,p1,p2);
		_nElements++;

		if (_nElements%10000==0)
		{
		}
	}

	/**
	 * Writes the three node indices at slot elementID*3; the caller ensures the slot is within
	 * capacity.
	 */
	private void setElement(int elementID,int p0,int p1,int p2)
	{
		int elementIDx3=elementID*NUM_NODES_PER_ELEMENT;
		_connectivity[elementIDx3]=p0;
		_connectivity[elementIDx3+1]=p1;
		_connectivity[elementIDx3+2]=p2;
	}
}
