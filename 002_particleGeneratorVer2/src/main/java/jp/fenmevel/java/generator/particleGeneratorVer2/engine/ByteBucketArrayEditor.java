/*
 * Edits, in place, a 3D grid of byte labels held in one ByteBucketArray3D that every method
 * shares. fill(ProgressEntity) scans for EMPTY buckets and floods each connected region with a
 * label: the first region found gets OUTSIDE and later ones get the INSIDE labels. shrinkSurface,
 * addSurfaceLayers and switchOutsideBucketsForVertexOfBucketsParticleType then move SURFACE
 * buckets by comparing them with those OUTSIDE and INSIDE labels, and clip, enclose and extrude
 * reshape the grid by coordinate ranges. createNodeIDBucketArray turns the final labels into
 * sequential node IDs. Several passes mark buckets with temporary negative labels and resolve them
 * afterwards, so that one sweep's changes do not feed back into the same sweep.
 */
package jp.fenmevel.java.generator.particleGeneratorVer2.engine;

import java.util.ArrayDeque;
import java.util.logging.Logger;

import jp.fenmevel.java.generator.particleGeneratorVer2.util.Common;
import jp.fenmevel.java.generator.particleGeneratorVer2.util.ProgressEntity;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.ByteBucketArray3D;
import jp.fenmevel.java.generator.particleGeneratorVer2.workingMemory.IntBucketArray3D;

/**
 * The editor of 3d buckets.
 * 3次元バケツの編集・加工クラス。
 *
 */
public class ByteBucketArrayEditor {

    /** Magic numbers of labels of elements of buckets.<br>
     * バケツの要素ラベルのマジックナンバー
     */

    /** Empty. 空間*/
    public static final byte BUCKET_LABEL_EMPTY = 0;
    /** Surface. 表面*/
    public static final byte BUCKET_LABEL_SURFACE = 1;
    /** Surface Extra. 表面(エクストラ)*/
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_1 = 2;
    /**
     * The extra surface labels run from 3 to 10 here (EXTRA_1 is 2), and isSurfaceLabel treats
     * them and SURFACE (1) as surface; no method in this class assigns them.
     */
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_2 = 3;
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_3 = 4;
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_4 = 5;
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_5 = 6;
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_6 = 7;
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_7 = 8;
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_8 = 9;
    public static final byte BUCKET_LABEL_SURFACE_EXTRA_9 = 10;
    /** Outside. 外部*/
    public static final byte BUCKET_LABEL_OUTSIDE = 11;
    /** Inside. 内部*/
    public static final byte BUCKET_LABEL_INSIDE1 = 12;
    /**
     * The inside labels are consecutive (12 to 20), so fill can hand out region labels by
     * incrementing from OUTSIDE (11): the second region found gets 12, the third 13, and so on.
     */
    public static final byte BUCKET_LABEL_INSIDE2 = 13;
    public static final byte BUCKET_LABEL_INSIDE3 = 14;
    public static final byte BUCKET_LABEL_INSIDE4 = 15;
    public static final byte BUCKET_LABEL_INSIDE5 = 16;
    public static final byte BUCKET_LABEL_INSIDE6 = 17;
    public static final byte BUCKET_LABEL_INSIDE7 = 18;
    public static final byte BUCKET_LABEL_INSIDE8 = 19;
    public static final byte BUCKET_LABEL_INSIDE9 = 20;
    /** The maximum label used when filling the inside. 塗りつぶしで使う内部のラベルの最大*/
    public static final byte BUCKET_LABEL_INSIDE_MAX = BUCKET_LABEL_INSIDE5;

    /** The ratio of progress to logging infomation */
    private static final float RATIO_TO_LOGGING = 0.1f;
    /**
     * Its level comes from Common.GLOBAL_LOG_LEVEL in the constructor, so every info message below
     * can be silenced globally.
     */
    protected Logger _logger;
    /**
     * The single grid that every method reads and rewrites. All temporary labels used during
     * passes are negative (-10, -20, -30, -50), so they cannot clash with the real labels 0 to 20.
     */
    private ByteBucketArray3D _byteBucketArray;
    /**
     * 計測用。
     */
    private long _time;

    /**
     * Keeps the given array as the grid to edit and starts the timer that printProgress measures
     * intervals from.
     */
    public ByteBucketArrayEditor(ByteBucketArray3D bucketArray) {
        this._byteBucketArray = bucketArray;
        this._logger = Logger.getLogger(ByteBucketArrayEditor.class.getName());
        this._logger.setLevel(Common.GLOBAL_LOG_LEVEL);
        this._time = System.nanoTime();
    }

    /**
     * Delete non surface buckets.
     * 表面以外のバケツを消去する。
     */
    public void deleteNonSurfaceBuckets() {

        this._logger.info("### Start deleting non-surface buckets.");

        // Passes SURFACE as the label to keep and OUTSIDE as the replacement. Per the method doc,
        // everything that is not surface ends up labelled OUTSIDE.
        this._byteBucketArray.replaceStateIfNot(
                BUCKET_LABEL_SURFACE,
                BUCKET_LABEL_OUTSIDE);

        this._logger.info("### Finish deleting non-surface buckets.");

    }

    /**
     * 頂点近辺の外部バケツを表面ラベルにする。
     */
    public void switchOutsideBucketsForVertexOfBucketsParticleType() {

        this._logger.info("### Start switching next outside bucket to surface buckets.");

        // A negative marker keeps newly found buckets apart from real OUTSIDE buckets until the
        // sweep ends.
        byte BUCKET_LABEL_TO_BE_OUTSIDE = (byte)(-50);
        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();
        long nBuckets = this._byteBucketArray.getNumBuckets();

        // For progress
        long progressIncrement = (long) (nBuckets * RATIO_TO_LOGGING);
        // A progress line is logged whenever count passes another tenth of nBuckets; for 1,000,000
        // buckets the increment is 100,000, so lines appear at counts 100,001, 200,001 and so on.
        long progressThreshold = progressIncrement;
        long count = 0L;

        for(int k = 0; k < nBucketsZ; k++) {
            for(int j = 0; j < nBucketsY; j++) {
                for (int i = 0; i < nBucketsX; i++) {
                    // For progress
                    if ( count > progressThreshold || count >= nBuckets ) {
                        printProgress(count, nBuckets);
                        progressThreshold += progressIncrement;
                    }
                    count++;

                    byte bucketState = this._byteBucketArray.getBucketState(i, j, k);
                    // Only buckets that are neither OUTSIDE nor already marked act as seeds, so a
                    // marked bucket cannot spread its mark further within the same sweep.
                    if (bucketState != BUCKET_LABEL_OUTSIDE
                            && bucketState != BUCKET_LABEL_TO_BE_OUTSIDE
                            ) {
                        // OUTSIDEか、BE_OUTSIDE以外の場合の処理
                        int tmpXMin = i;
                        int tmpYMin = j;
                        int tmpZMin = k;
                        // The search block covers the bucket and its +1 neighbours on each axis,
                        // 2x2x2 = 8 buckets. Growth is therefore only toward +x, +y and +z; for
                        // bucket (3,4,5) it checks x 3..4, y 4..5 and z 5..6.
                        int tmpXMax = i + 1;
                        int tmpYMax = j + 1;
                        int tmpZMax = k + 1;

                        // Only the upper bound needs clamping, because the lower bound is the
                        // bucket itself. On the last index the block shrinks to one bucket along
                        // that axis.
                        if (tmpXMax >= nBucketsX) tmpXMax = nBucketsX - 1;
                        if (tmpYMax >= nBucketsY) tmpYMax = nBucketsY - 1;
                        if (tmpZMax >= nBucketsZ) tmpZMax = nBucketsZ - 1;

                        for(int tmpZ = tmpZMin; tmpZ <= tmpZMax; tmpZ++) {
                            for(int tmpY = tmpYMin; tmpY <= tmpYMax; tmpY++) {
                                for (int tmpX = tmpXMin; tmpX <= tmpXMax; tmpX++) {
                                    byte tmpState = this._byteBucketArray.getBucketState(tmpX,  tmpY, tmpZ);
                                    // Only OUTSIDE buckets in the block are flipped; surface,
                                    // inside and empty buckets are left as they are.
                                    if (tmpState == BUCKET_LABEL_OUTSIDE) {
                                        this._byteBucketArray.setBucketState_DivideIfNeeded(tmpX, tmpY, tmpZ, BUCKET_LABEL_TO_BE_OUTSIDE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Turns all marked buckets into SURFACE in one step after the sweep, which is why the
        // marker was needed.
        this._byteBucketArray.replaceStateIfOnly(
                BUCKET_LABEL_TO_BE_OUTSIDE,
                BUCKET_LABEL_SURFACE);

        this._logger.info("### Finish switching next outside bucket to surface buckets.");
    }

    /**
     * 内部や外部にバケツを割り振っていく。
     * @param progressEntity
     * @return 分離された領域の数
     */
    public int fill(ProgressEntity progressEntity) {

        // Progress is reported as a fraction of the range [progressStart, progressEnd] owned by
        // this step.
        float progressStart = progressEntity.getProgressStart();
        float progressEnd = progressEntity.getProgressEnd();
        float progressLength = progressEnd - progressStart;

        this._logger.info("### Start filling buckets.");

        // Labels are handed out in discovery order. The first EMPTY region found in
        // z-then-y-then-x order is labelled OUTSIDE, and each later region gets the next value.
        byte bucketLabel = BUCKET_LABEL_OUTSIDE;
        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();
        long nBuckets = this._byteBucketArray.getNumBuckets();
        int countRegion = 0;

        boolean flgFill = true;
        boolean flgCanceled = false;
        // Search and fill, one region per scan
        while (flgFill) {
            // Each pass of the outer loop fills at most one region and then restarts the scan from
            // bucket (0,0,0). Regions already filled no longer read EMPTY, so the next scan finds
            // the next unfilled one.
            flgFill = false;
            long count = 0L;
            for(int k = 0; k < nBucketsZ; k++) {
                for(int j = 0; j < nBucketsY; j++) {
                    for (int i = 0; i < nBucketsX; i++) {
                        // On cancellation the scan stops right away and the region loop is left,
                        // but the negative-label check below still runs.
                        if (progressEntity.isCanceled()) {
                            flgCanceled = true;
                            break;
                        }
                        // Progress setting
                        float progress = progressStart + progressLength * count / (float) nBuckets;
                        // count restarts at zero on every scan, so reported progress climbs from
                        // progressStart again on each pass. With start 0.2, end 0.6 and the scan
                        // halfway through, the value is 0.2 + 0.4 * 0.5 = 0.4.
                        progressEntity.setProgress(progress);
                        count++;

                        // Only EMPTY buckets start a region; surface and already labelled buckets
                        // act as walls for the flood fill below.
                        if (this._byteBucketArray.getBucketState(i, j, k) == BUCKET_LABEL_EMPTY) {
                            countRegion++;
                            if (countRegion <= 1) {
                                this._logger.info("#### filling : outside");
                            } else {
                                this._logger.info("#### filling : inside : " + (countRegion - 1) + "th region");
                            }
                            // Floods the six-neighbour connected EMPTY region containing (i,j,k)
                            // with the current label.
                            this.fill(i, j, k, BUCKET_LABEL_EMPTY, bucketLabel, false);
                            flgFill = true;
                            // After regions 1 to 5 the label has gone 11, 12, 13, 14, 15 and
                            // reaches 16, which is BUCKET_LABEL_INSIDE_MAX.
                            bucketLabel++;
                        }

                        // A fill ends the current scan at once so the outer while loop can restart
                        // it; these breaks pass that exit up through all three loops.
                        if (flgFill) break;
                    }
                    if (flgFill || flgCanceled) break;
                }
                if (flgFill || flgCanceled) break;
            }
            // Leaves the region loop when canceled, skipping the merge step.
            if (flgCanceled) break;

            // 領域数調整
            if (flgFill) {
                // Once the label reaches INSIDE_MAX, every remaining EMPTY bucket is set to
                // INSIDE_MAX in one sweep rather than being flooded region by region. So the sixth
                // and later regions all share label 16, and they are not added to countRegion.
                if (bucketLabel >= BUCKET_LABEL_INSIDE_MAX) {
                    // ラベルの数が領域の数を超えていた場合
                    // 最後のラベルに合流
                    for(int k = 0; k < nBucketsZ; k++) {
                        for(int j = 0; j < nBucketsY; j++) {
                            for (int i = 0; i < nBucketsX; i++) {
                                if (this._byteBucketArray.getBucketState(i, j, k) == BUCKET_LABEL_EMPTY) {
                                    this._byteBucketArray.setBucketState_FillIfNotDivided(i, j, k, BUCKET_LABEL_INSIDE_MAX);
                                }
                            }
                        }
                    }
                    // The merge leaves no EMPTY buckets, so another scan would find nothing.
                    break;
                }
            }
        }

        // 不正処理エラーチェック
        StringBuffer strbuff = new StringBuffer();
        // The platform line separator lets the collected report span several lines in a single log
        // entry.
        String EOL = System.getProperty("line.separator");
        for(int k = 0; k < nBucketsZ; k++) {
            for(int j = 0; j < nBucketsY; j++) {
                for (int i = 0; i < nBucketsX; i++) {
                    byte state = this._byteBucketArray.getBucketState(i, j, k);
                    // A negative state here is a temporary marker that some pass left behind. The
                    // repair below gives such buckets an inside label.
                    if (state < 0) {
                        // 処理不正
                        strbuff.append("###bucket(").append(i).append(",").append(j).append(",").append(k);
                        strbuff.append(") is not processed. label").append(state).append(EOL);
                        // Unprocessed buckets are forced to INSIDE_MAX, so they become part of the
                        // merged inside label.
                        this._byteBucketArray.setBucketState_FillIfNotDivided(i, j, k, BUCKET_LABEL_INSIDE_MAX);
                    }
                }
            }
        }
        // The framed report is logged only when at least one bucket was repaired.
        if (strbuff.length() > 0) {
            strbuff.insert(0, EOL).insert(0, "############################################");
            strbuff.append("############################################");
            this._logger.info(strbuff.toString());
        }

        // The count includes the OUTSIDE region and each separately flooded inside region. Regions
        // merged into INSIDE_MAX are not counted, and the count stops short if the scan was
        // canceled.
        return countRegion;
    }

    /**
     * Fill the connected component by the specified label.
     * @param startX      The start index X (x index of the start bucket.)
     * @param startY      The start index Y (y index of the start bucket.)
     * @param startZ      The start index Z (z index of the start bucket.)
     * @param labelBefore The label of buckets to refill.
     * @param labelAfter  The fill label.
     * @param toFillOther Specify false to fill on the connected component of labelBefore. When true, the fill target is other than that.
     * @return The number of replace buckets.
     */
    public long fill(
            int startX, int startY, int startZ,
            byte labelBefore, byte labelAfter,
            boolean toFillOther) {

        // Same fill without bounding-box recording.
        return this.fill(
                startX, startY, startZ,
                labelBefore, labelAfter,
                toFillOther,
                null);

    }

    /**
     * Fill the connected component by the specified label.
     * @param startX      The start index X (x index of the start bucket.)
     * @param startY      The start index Y (y index of the start bucket.)
     * @param startZ      The start index Z (z index of the start bucket.)
     * @param labelBefore The label of buckets to refill.
     * @param labelAfter  The fill label.
     * @param toFillOther Specify false to fill on the connected component of labelBefore. When true, the fill target is other than that.
     * @param bucketIndexMinMax The recording of the buckets of min/max. (If null is specified, there is no recording.)
     *
     * @return The number of replace buckets.
     */
    public long fill(
            int startX, int startY, int startZ,
            byte labelBefore, byte labelAfter,
            boolean toFillOther,
            int[] bucketIndexMinMax) {

        // Buckets are taken from the front and added at the back, so this is a breadth-first flood
        // fill. It uses a heap queue of serial IDs rather than recursion, so large regions cannot
        // overflow the call stack.
        ArrayDeque<Long> tmpDeque = new ArrayDeque<>();

        // Buckets are marked when they are queued rather than when they are popped, so a bucket
        // reachable from several neighbours is queued only once.
        final byte BUCKET_LABEL_IS_IN_STACK = (byte)(-10);
        int[] indices = new int[3];
        int countPop = 0;
        long countReplace = 0L;
        boolean isFirst = true;
        int indexXMin = 0, indexYMin = 0, indexZMin = 0,
                indexXMax = 0, indexYMax = 0, indexZMax = 0;

        // 開始点のスタックへの追加
        tmpDeque.clear();
        tmpDeque.addLast(this._byteBucketArray.getSerialBucketID(startX, startY, startZ));
        // The start bucket is marked whatever its current label is, so it is always filled even if
        // it does not match labelBefore.
        this._byteBucketArray.setBucketState_FillIfNotDivided(startX, startY, startZ, BUCKET_LABEL_IS_IN_STACK);

        int maxStackSize = tmpDeque.size();
        // Ends when no queued bucket remains; in plain mode that means the whole connected
        // component of labelBefore has been relabelled.
        while(!tmpDeque.isEmpty()) {
            long tmpID = tmpDeque.pollFirst();
            countPop++;
            this._byteBucketArray.getBucketIndicesFromSerialIndex(tmpID, indices);
            int tmpX = indices[0];
            int tmpY = indices[1];
            int tmpZ = indices[2];

            // bucketIndexMinMaxの値の記録
            if (isFirst) {
                // The bounding box grows from every popped bucket; the first pop sets all six
                // bounds to the start bucket.
                indexXMin = tmpX;
                indexYMin = tmpY;
                indexZMin = tmpZ;
                indexXMax = tmpX;
                indexYMax = tmpY;
                indexZMax = tmpZ;
                isFirst = false;
            } else {
                if (indexXMin > tmpX) indexXMin = tmpX;
                if (indexYMin > tmpY) indexYMin = tmpY;
                if (indexZMin > tmpZ) indexZMin = tmpZ;
                if (indexXMax < tmpX) indexXMax = tmpX;
                if (indexYMax < tmpY) indexYMax = tmpY;
                if (indexZMax < tmpZ) indexZMax = tmpZ;
            }

            // Only buckets still carrying the queue marker are filled and expanded, so a bucket is
            // never relabelled or counted twice.
            if (this._byteBucketArray.getBucketState(tmpX, tmpY, tmpZ) == BUCKET_LABEL_IS_IN_STACK) {
                this._byteBucketArray.setBucketState_FillIfNotDivided(tmpX, tmpY, tmpZ, labelAfter);
                countReplace++;
                // Missing neighbours, such as those outside the grid, come back as -1 and are
                // skipped.
                long[] neighborIDs = this._byteBucketArray.getSerialBucketIDsOfNeighbors(tmpX, tmpY, tmpZ);
                for(int i = 0; i < neighborIDs.length; i++) {
                    long tmpIDNeighbor = neighborIDs[i];
                    if (tmpIDNeighbor != -1L) {
                        this._byteBucketArray.getBucketIndicesFromSerialIndex(tmpIDNeighbor, indices);
                        int tmpXNeighbor = indices[0];
                        int tmpYNeighbor = indices[1];
                        int tmpZNeighbor = indices[2];
                        byte tmpState = this._byteBucketArray.getBucketState(tmpXNeighbor, tmpYNeighbor, tmpZNeighbor);

                        boolean flgAddToStack = false;
                        // Inverted mode spreads through every label except labelBefore, labelAfter
                        // and the marker. labelBefore acts as the wall and already filled buckets
                        // are not revisited.
                        if (toFillOther) {
                            if (tmpState != labelBefore
                                    && tmpState != labelAfter
                                    && tmpState != BUCKET_LABEL_IS_IN_STACK)
                                flgAddToStack = true;
                        } else {
                            // Plain mode relies on labelAfter differing from labelBefore. If they
                            // were equal, filled buckets would match labelBefore again and be
                            // queued again.
                            if (tmpState == labelBefore) flgAddToStack = true;
                        }
                        // The neighbour is marked at the moment it is queued, which is what
                        // prevents duplicates in the queue.
                        if (flgAddToStack) {
                            tmpDeque.addLast(tmpIDNeighbor);
                            this._byteBucketArray.setBucketState_FillIfNotDivided(tmpXNeighbor, tmpYNeighbor, tmpZNeighbor, BUCKET_LABEL_IS_IN_STACK);
                        }
                    }
                }
            }

            if (maxStackSize < tmpDeque.size()) {
                maxStackSize = tmpDeque.size();
            }
        }

        // The bounds are written as xMin, yMin, zMin, xMax, yMax, zMax; arrays shorter than 6 are
        // left untouched.
        if (bucketIndexMinMax != null && bucketIndexMinMax.length >= 6) {
            bucketIndexMinMax[0] = indexXMin;
            bucketIndexMinMax[1] = indexYMin;
            bucketIndexMinMax[2] = indexZMin;
            bucketIndexMinMax[3] = indexXMax;
            bucketIndexMinMax[4] = indexYMax;
            bucketIndexMinMax[5] = indexZMax;
        }
        // Counts only buckets actually relabelled, including the start bucket.
        return countReplace;
    }

    /**
     * Unfinished variant of the flood fill with a scan in X direction.
     * @param startXRaw
     * @param startYRaw
     * @param startZRaw
     * @param label
     */
    private void fillSubNew(int startXRaw, int startYRaw, int startZRaw,
            byte label) {

        ArrayDeque<Long> tmpDeque = new ArrayDeque<>();

        final byte BUCKET_LABEL_IS_IN_STACK = (byte)(-10);
        int[] indices = new int[3];
        int countPop = 0;

        int startX = startXRaw;
        int startY = startYRaw;
        int startZ = startZRaw;
        while (startX > 0) {
            byte tmpState = this._byteBucketArray.getBucketState(startX - 1, startY, startZ);
            if (tmpState != BUCKET_LABEL_EMPTY && tmpState != label)
                break;
            startX--;
        }

        // 開始点のスタックへの追加
        tmpDeque.clear();
        tmpDeque.addLast(this._byteBucketArray.getSerialBucketID(startX, startY, startZ));
        this._byteBucketArray.setBucketState_FillIfNotDivided(startX, startY, startZ, BUCKET_LABEL_IS_IN_STACK);

        int maxStackSize = tmpDeque.size();
        while(!tmpDeque.isEmpty()) {
            long tmpID = tmpDeque.pollFirst();
            countPop++;
            this._byteBucketArray.getBucketIndicesFromSerialIndex(tmpID, indices);
            int tmpX = indices[0];
            int tmpY = indices[1];
            int tmpZ = indices[2];

            // Set. 考え中。(まだやりかけ)
            int nBucketsX = this._byteBucketArray.getNumBucketsX();
            int tmpMinX = tmpX;
            int tmpMaxX = tmpX;
            for (int i = tmpMinX; i < nBucketsX; i++) {
                byte tmpState = this._byteBucketArray.getBucketState(i, tmpY, tmpZ);
                if (tmpState != BUCKET_LABEL_EMPTY && tmpState != label)
                    break;
                tmpMaxX = i;
            }
            if (tmpY > 0) {
                for (int i = tmpMaxX; i >= 0; i--) {

                }
            }

            if (this._byteBucketArray.getBucketState(tmpX, tmpY, tmpZ) == BUCKET_LABEL_IS_IN_STACK) {
                this._byteBucketArray.setBucketState_FillIfNotDivided(tmpX, tmpY, tmpZ, label);
                long[] neighborIDs = this._byteBucketArray.getSerialBucketIDsOfNeighbors(tmpX, tmpY, tmpZ);
                for(int i = 0; i < neighborIDs.length; i++) {
                    long tmpIDNeighbor = neighborIDs[i];
                    if (tmpIDNeighbor != -1L) {
                        this._byteBucketArray.getBucketIndicesFromSerialIndex(tmpIDNeighbor, indices);
                        int tmpXNeighbor = indices[0];
                        int tmpYNeighbor = indices[1];
                        int tmpZNeighbor = indices[2];
                        byte tmpState = this._byteBucketArray.getBucketState(tmpXNeighbor, tmpYNeighbor, tmpZNeighbor);
                        if (tmpState == BUCKET_LABEL_EMPTY) {
                            tmpDeque.addLast(tmpIDNeighbor);
                            this._byteBucketArray.setBucketState_FillIfNotDivided(tmpXNeighbor, tmpYNeighbor, tmpZNeighbor, BUCKET_LABEL_IS_IN_STACK);
                        }
                    }
                }
            }

            if (maxStackSize < tmpDeque.size()) {
                maxStackSize = tmpDeque.size();
            }
        }

        this._logger.info("Max stack size : " + maxStackSize);
    }

    /**
     * 表面を縮める。
     * @param flgToShrinkOuter true: 外部表面を縮める ↔︎ false: 内部表面を縮める
     */
    public void shrinkSurface(boolean flgToShrinkOuter) {

        if (flgToShrinkOuter) this._logger.info("### Start shrinking outer surface.");
        else this._logger.info("### Start shrinking inner surface.");

        // A negative marker records which buckets will shrink without changing how later buckets
        // in the same sweep count their neighbours.
        byte BUCKET_LABEL_TO_SHRINK = (byte)(-20);
        // A search radius of 1 gives a 3x3x3 window of 27 buckets around each surface bucket.
        int sizeSearch = 1;
        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();
        long nBuckets = this._byteBucketArray.getNumBuckets();

        // For progress
        long progressIncrement = (long) (nBuckets * RATIO_TO_LOGGING);
        long progressThreshold = progressIncrement;
        long count = 0L;

        for(int k = 0; k < nBucketsZ; k++) {
            for(int j = 0; j < nBucketsY; j++) {
                for (int i = 0; i < nBucketsX; i++) {

                    // Only surface bucket
                    if (this._byteBucketArray.getBucketState(i, j, k) == BUCKET_LABEL_SURFACE) {

                        int countIsOut = 0;
                        int countIsIn = 0;
                        // The window is not clamped: positions off the grid are counted as
                        // outside. A surface bucket at corner (0,0,0) has 19 of its 27 window
                        // positions off the grid, so countIsOut is at least 19 and countIsIn at
                        // most 7, and it always shrinks when shrinking outer.
                        int tmpXMin = i - sizeSearch;
                        int tmpYMin = j - sizeSearch;
                        int tmpZMin = k - sizeSearch;
                        int tmpXMax = i + sizeSearch;
                        int tmpYMax = j + sizeSearch;
                        int tmpZMax = k + sizeSearch;

                        for(int tmpZ = tmpZMin; tmpZ <= tmpZMax; tmpZ++) {
                            for(int tmpY = tmpYMin; tmpY <= tmpYMax; tmpY++) {
                                for (int tmpX = tmpXMin; tmpX <= tmpXMax; tmpX++) {
                                    // 範囲チェック
                                    if (tmpX < 0 || tmpX >= nBucketsX
                                            || tmpY < 0 || tmpY >= nBucketsY
                                            || tmpZ < 0 || tmpZ >= nBucketsZ) {
                                        countIsOut++;
                                        continue;
                                    }
                                    byte tmpState = this._byteBucketArray.getBucketState(tmpX,  tmpY, tmpZ);
                                    // SURFACE, marked buckets, EMPTY, OUTSIDE-free extra surface
                                    // labels and the bucket itself count toward neither side. Only
                                    // OUTSIDE and INSIDE1 to INSIDE9 buckets decide the vote.
                                    if (tmpState != BUCKET_LABEL_SURFACE
                                            && tmpState != BUCKET_LABEL_TO_SHRINK) {
                                        if (tmpState == BUCKET_LABEL_OUTSIDE) {
                                            countIsOut++;
                                        } else if (isInsideLabel(tmpState)) {
                                            countIsIn++;
                                        }
                                    }
                                }
                            }
                        }

                        // Strict majorities are required, so a tie such as 4 out against 4 in
                        // leaves the bucket as surface.
                        if (flgToShrinkOuter && countIsOut > countIsIn) {
                            // Shrink
                            this._byteBucketArray.setBucketState_DivideIfNeeded(i, j, k, BUCKET_LABEL_TO_SHRINK);
                        } else if (!flgToShrinkOuter && countIsIn > countIsOut) {
                            // Shrink
                            this._byteBucketArray.setBucketState_DivideIfNeeded(i, j, k, BUCKET_LABEL_TO_SHRINK);
                        }
                    }
                }
            }
        }

        // 置き換え
        for(int k = 0; k < nBucketsZ; k++) {
            // The second pass turns marked buckets into OUTSIDE (outer) or INSIDE1 (inner); every
            // shrink decision was already made against the unchanged labels.
            for(int j = 0; j < nBucketsY; j++) {
                for (int i = 0; i < nBucketsX; i++) {
                    if (this._byteBucketArray.getBucketState(i, j, k) == BUCKET_LABEL_TO_SHRINK) {
                        if (flgToShrinkOuter) {
                            this._byteBucketArray.setBucketState_DivideIfNeeded(i, j, k, BUCKET_LABEL_OUTSIDE);
                        } else if (!flgToShrinkOuter) {
                            this._byteBucketArray.setBucketState_DivideIfNeeded(i, j, k, BUCKET_LABEL_INSIDE1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Dig and add the specified layers to surface.
     * @param nLayers
     * @param flgToMakeOuterLayers true: Outer layer ↔ false: inner layer
     */
    public void addSurfaceLayers(int nLayers, boolean flgToMakeOuterLayers) {

        if (flgToMakeOuterLayers) this._logger.info("### Start adding " + nLayers + " outer layers.");
        else this._logger.info("### Start adding " + nLayers + " inner layers.");

        // Buckets to become surface are marked with a negative label first. Otherwise a bucket
        // turned into SURFACE during this sweep would seed further growth and add more than one
        // layer per round.
        byte BUCKET_LABEL_TO_BE_SURFACE = (byte)(-30);

        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();
        long nBuckets = this._byteBucketArray.getNumBuckets();
        int loopLayers = 0;

        // For progress
        long progressFinish = nBuckets * nLayers;
        // Progress covers all layers together; for 1,000,000 buckets and 3 layers the total is
        // 3,000,000 and a line is logged after each further 300,000.
        long progressIncrement = (long) (progressFinish * RATIO_TO_LOGGING);
        long progressThreshold = progressIncrement;
        long count = 0L;

        // Each round grows the surface by one bucket along every axis, including diagonals, and
        // builds on the previous round's result. nLayers of zero or less changes nothing.
        for(loopLayers = 0; loopLayers < nLayers; loopLayers++) {
            for(int k = 0; k < nBucketsZ; k++) {
                for(int j = 0; j < nBucketsY; j++) {
                    for (int i = 0; i < nBucketsX; i++) {
                        // For progress
                        if ( count > progressThreshold || count >= progressFinish ) {
                            printProgress(count, progressFinish);
                            progressThreshold += progressIncrement;
                        }
                        count++;

                        byte tmpBuckeState = this._byteBucketArray.getBucketState(i, j, k);
                        // Only real SURFACE buckets seed growth; the extra surface labels do not.
                        if (tmpBuckeState == BUCKET_LABEL_SURFACE) {
                            int tmpXMin = i - 1;
                            int tmpYMin = j - 1;
                            int tmpZMin = k - 1;
                            int tmpXMax = i + 1;
                            int tmpYMax = j + 1;
                            int tmpZMax = k + 1;
                            // Unlike shrinkSurface, this window is clamped to the grid, so edge
                            // buckets simply have fewer neighbours.
                            if (tmpXMin < 0) tmpXMin = 0;
                            if (tmpYMin < 0) tmpYMin = 0;
                            if (tmpZMin < 0) tmpZMin = 0;
                            if (tmpXMax >= nBucketsX) tmpXMax = nBucketsX - 1;
                            if (tmpYMax >= nBucketsY) tmpYMax = nBucketsY - 1;
                            if (tmpZMax >= nBucketsZ) tmpZMax = nBucketsZ - 1;

                            for(int tmpZ = tmpZMin; tmpZ <= tmpZMax; tmpZ++) {
                                for(int tmpY = tmpYMin; tmpY <= tmpYMax; tmpY++) {
                                    for (int tmpX = tmpXMin; tmpX <= tmpXMax; tmpX++) {
                                        byte tmpState = this._byteBucketArray.getBucketState(tmpX,  tmpY, tmpZ);
                                        // Outer growth only converts OUTSIDE buckets.
                                        if (flgToMakeOuterLayers && tmpState == BUCKET_LABEL_OUTSIDE) {
                                            this._byteBucketArray.setBucketState_DivideIfNeeded(tmpX, tmpY, tmpZ, BUCKET_LABEL_TO_BE_SURFACE);
                                        } else if (!flgToMakeOuterLayers && tmpState != BUCKET_LABEL_OUTSIDE
                                                   && tmpState != BUCKET_LABEL_SURFACE
                                                   && tmpState != BUCKET_LABEL_TO_BE_SURFACE){
                                            // Inner growth converts every other label that is not
                                            // already surface or marked, including EMPTY, the
                                            // inside labels and the extra surface labels.
                                            this._byteBucketArray.setBucketState_DivideIfNeeded(tmpX, tmpY, tmpZ, BUCKET_LABEL_TO_BE_SURFACE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The markers are resolved inside the layer loop so the next round starts from the
            // enlarged surface.
            this._byteBucketArray.replaceStateIfOnly(
                    BUCKET_LABEL_TO_BE_SURFACE,
                    BUCKET_LABEL_SURFACE);
        }
    }

    /**
     * Print bucket labels to logging.
     */
    public void print() {

        // Dumps the raw label value of every bucket.
        StringBuffer sb = new StringBuffer();

        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();

        for(int k = 0; k < nBucketsZ; k++) {
            for(int j = 0; j < nBucketsY; j++) {
                for (int i = 0; i < nBucketsX; i++) {
                    byte state = this._byteBucketArray.getBucketState(i, j, k);
                    sb.append(state).append(" ");
                }
                // Each output line is one row along x for fixed y and z, and a separator line ends
                // each z slice.
                sb.append(Common.EOL);
            }
            sb.append("=========================================").append(Common.EOL);
        }

        this._logger.info(sb.toString());
    }

    /**
     * Extrude plate of surfaces to make it non-zero thickness.
     *
     * extrudeType : Specify 100 for x direction, 200 for y, 300 for z.
     * Other values do nothing.
     *
     *
     * 厚み0の板面に対し、意図的に厚みを持たせる
     * extrudeTypeの定義はParticleGeneratorの定数。
     * 例えばxなら100、yなら200、zなら300とすればよい。
     *
     *
     * @param extrudeType
     * @param extrudePosition The position of x,y, or z
     */
    public void extrude(int extrudeType, float extrudePosition) {

        // Returns early unless ParticleGenerator.isExtrudeEnabled accepts the type, so the axis
        // branches below are reached only for accepted types.
        if (!ParticleGenerator.isExtrudeEnabled(extrudeType)) return;

        int nBuckets1 = 0;
        int nBuckets2 = 0;
        int nBuckets3 = 0;
        int extrudePositionIndex = -1;

        // Initialize
        if (extrudeType == 100) {
            // index3 is always the extrude axis and index1/index2 the two other axes. For 100 that
            // gives (y, z, x), for 200 (z, x, y) and for 300 (x, y, z); the private getter and
            // setter map the indices back.
            nBuckets1 = this._byteBucketArray.getNumBucketsY();
            nBuckets2 = this._byteBucketArray.getNumBucketsZ();
            nBuckets3 = this._byteBucketArray.getNumBucketsX();
            extrudePositionIndex = this._byteBucketArray.getBucketIndexX(extrudePosition);
        }
        if (extrudeType == 200) {
            nBuckets1 = this._byteBucketArray.getNumBucketsZ();
            nBuckets2 = this._byteBucketArray.getNumBucketsX();
            nBuckets3 = this._byteBucketArray.getNumBucketsY();
            extrudePositionIndex = this._byteBucketArray.getBucketIndexY(extrudePosition);
        }
        if (extrudeType == 300) {
            nBuckets1 = this._byteBucketArray.getNumBucketsX();
            nBuckets2 = this._byteBucketArray.getNumBucketsY();
            nBuckets3 = this._byteBucketArray.getNumBucketsZ();
            extrudePositionIndex = this._byteBucketArray.getBucketIndexZ(extrudePosition);
        }

        // Pick up indices
        for(int i = 0; i < nBuckets1; i++) {
            for(int j = 0; j < nBuckets2; j++) {
                // min starts at the top index and max at 0, so the first non-empty bucket along
                // the column sets both.
                int min = nBuckets3 - 1;
                int max = 0;
                boolean existsSurface = false;
                for (int k = 0; k < nBuckets3; k++) {
                    byte tmpBuckeState = this.getBucketState(extrudeType, i, j, k);
                    if (tmpBuckeState != ByteBucketArrayEditor.BUCKET_LABEL_EMPTY) {
                        existsSurface = true;
                        if (min > k) min = k;
                        if (max < k) max = k;
                    }
                }
                if (existsSurface) {
                    // Each flag stays true while the neighbouring column on its side has nothing
                    // non-empty between min and max. On a grid edge that side is not checked, so
                    // its flag stays true.
                    boolean flg0 = true;
                    boolean flg1 = true;
                    boolean flg2 = true;
                    boolean flg3 = true;
                    // Columns are processed in order and updated in place, so a column filled
                    // earlier already counts as non-empty when a later neighbour checks it.
                    for(int k = min; k <= max; k++) {
                        // The bucket of nearby is exists ?
                        if (i > 0) {
                            byte tmpBuckeState = this.getBucketState(extrudeType, i - 1, j, k);
                            if (tmpBuckeState != ByteBucketArrayEditor.BUCKET_LABEL_EMPTY) flg0 = false;
                        }
                        if (j > 0) {
                            byte tmpBuckeState = this.getBucketState(extrudeType, i, j - 1, k);
                            if (tmpBuckeState != ByteBucketArrayEditor.BUCKET_LABEL_EMPTY) flg1 = false;
                        }
                        if (i < nBuckets1 - 1) {
                            byte tmpBuckeState = this.getBucketState(extrudeType, i + 1, j, k);
                            if (tmpBuckeState != ByteBucketArrayEditor.BUCKET_LABEL_EMPTY) flg2 = false;
                        }
                        if (j < nBuckets2 - 1) {
                            byte tmpBuckeState = this.getBucketState(extrudeType, i, j + 1, k);
                            if (tmpBuckeState != ByteBucketArrayEditor.BUCKET_LABEL_EMPTY) flg3 = false;
                        }
                    }
                    // A column is extended when at least one lateral side is open. For type 300
                    // with surface at k=4..6 and position index 2, buckets k=2..6 that are EMPTY
                    // become SURFACE.
                    if (flg0 || flg1 || flg2 || flg3) {
                        // Extend to close up to the extrudePositionIndex.
                        int tmpMin = min;
                        int tmpMax = max;
                        // The range is widened to include the position index, so the column always
                        // reaches the extrude plane from either side.
                        if (tmpMin > extrudePositionIndex) tmpMin = extrudePositionIndex;
                        if (tmpMax < extrudePositionIndex) tmpMax = extrudePositionIndex;

                        for(int k = tmpMin; k <= tmpMax; k++) {
                            // Only EMPTY buckets are written; existing labels in the range stay as
                            // they are.
                            byte tmpBuckeState = this.getBucketState(extrudeType, i, j, k);
                            if (tmpBuckeState == ByteBucketArrayEditor.BUCKET_LABEL_EMPTY) {
                                this.setBucketState(extrudeType, i, j, k, ByteBucketArrayEditor.BUCKET_LABEL_SURFACE);
                            }
                        }
                    }
                }
            }
        }

        // Fill
        for (int i = 0; i < nBuckets1; i++) {
            // In the extrude plane, each row along index2 is bridged between its first and last
            // non-empty bucket so that the plane has no gaps.
            int min = nBuckets2 - 1;
            int max = 0;
            boolean existsSurface = false;
            for (int j = 0; j < nBuckets2; j++) {
                byte tmpBuckeState = this.getBucketState(extrudeType, i, j, extrudePositionIndex);
                if (tmpBuckeState != ByteBucketArrayEditor.BUCKET_LABEL_EMPTY) {
                    existsSurface = true;
                    if (min > j) min = j;
                    if (max < j) max = j;
                }
            }
            if (existsSurface) {
                // With non-empty buckets at j=3 and j=9, every EMPTY bucket from 4 to 8 in that
                // row becomes SURFACE.
                for(int j = min; j <= max; j++) {
                    byte tmpBuckeState = this.getBucketState(extrudeType, i, j, extrudePositionIndex);
                    if (tmpBuckeState == ByteBucketArrayEditor.BUCKET_LABEL_EMPTY) {
                        this.setBucketState(extrudeType, i, j, extrudePositionIndex, ByteBucketArrayEditor.BUCKET_LABEL_SURFACE);
                    }
                }
            }
        }
    }

    /**
     * Clip the bucket state if it is out of the CLIP area.
     * 指定された領域から外なら、stateAfterにする。
     * @param clipType
     * @param stateAfter
     * @param xMin
     * @param xMax
     * @param yMin
     * @param yMax
     * @param zMin
     * @param zMax
     */
    public void clip(
            String clipType,
            byte stateAfter,
            float xMin, float xMax,
            float yMin, float yMax,
            float zMin, float zMax) {

        // Coordinates are turned into bucket indices first, so the clip box is aligned to bucket
        // boundaries.
        int xMinInt = this._byteBucketArray.getBucketIndexX(xMin);
        int xMaxInt = this._byteBucketArray.getBucketIndexX(xMax);
        int yMinInt = this._byteBucketArray.getBucketIndexY(yMin);
        int yMaxInt = this._byteBucketArray.getBucketIndexY(yMax);
        int zMinInt = this._byteBucketArray.getBucketIndexZ(zMin);
        int zMaxInt = this._byteBucketArray.getBucketIndexZ(zMax);
        // Each axis is clipped only if ParticleGenerator reports it enabled for clipType; a
        // disabled axis never causes a replacement.
        boolean toClipX = ParticleGenerator.isClipXEnabled(clipType);
        boolean toClipY = ParticleGenerator.isClipYEnabled(clipType);
        boolean toClipZ = ParticleGenerator.isClipZEnabled(clipType);
        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();

        this._logger.info("#### clip X : " + toClipX + " : " + xMinInt + " " + xMaxInt);
        this._logger.info("#### clip Y : " + toClipY + " : " + yMinInt + " " + yMaxInt);
        this._logger.info("#### clip Z : " + toClipZ + " : " + zMinInt + " " + zMaxInt);

        // Clip
        if (toClipX || toClipY || toClipZ) {

            // Visits every bucket, including the grid edges.
            for(int k = 0; k < nBucketsZ; k++) {
                for(int j = 0; j < nBucketsY; j++) {
                    for (int i = 0; i < nBucketsX; i++) {

                        boolean flgToReplace = false;

                        if (toClipX) {
                            // Bounds are inclusive: with xMinInt 2 and xMaxInt 7, only columns 0,
                            // 1 and 8 onward are replaced.
                            if (i < xMinInt || i > xMaxInt)
                                flgToReplace = true;
                        }
                        if (toClipY) {
                            if (j < yMinInt || j > yMaxInt)
                                flgToReplace = true;
                        }
                        if (toClipZ) {
                            if (k < zMinInt || k > zMaxInt)
                                flgToReplace = true;
                        }

                        // A bucket is replaced if it lies outside the range on any enabled axis,
                        // whatever its current label.
                        if (flgToReplace) {
                            // Divide setting
                            this._byteBucketArray.setBucketState_DivideIfNeeded(i, j, k, stateAfter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Set the buckets one index outside the specified range to stateAfter,
     * except the buckets labeled stateExcept.
     *
     * 指定範囲より1インデックス外側のバケツをstateAfterにして囲う。
     * 指定ラベルstateExceptのバケツは置き換えない。
     *
     * @param encloseType
     * @param stateExcept
     * @param stateAfter
     * @param xMin
     * @param xMax
     * @param yMin
     * @param yMax
     * @param zMin
     * @param zMax
     */
    public void enclose(
            String encloseType,
            byte stateExcept,
            byte stateAfter,
            float xMin, float xMax,
            float yMin, float yMax,
            float zMin, float zMax
    ) {

        // Same index conversion as clip, so an enclosed box and a clipped box with equal
        // coordinates line up.
        int xMinInt = this._byteBucketArray.getBucketIndexX(xMin);
        int xMaxInt = this._byteBucketArray.getBucketIndexX(xMax);
        int yMinInt = this._byteBucketArray.getBucketIndexY(yMin);
        int yMaxInt = this._byteBucketArray.getBucketIndexY(yMax);
        int zMinInt = this._byteBucketArray.getBucketIndexZ(zMin);
        int zMaxInt = this._byteBucketArray.getBucketIndexZ(zMax);
        boolean toEncloseX = ParticleGenerator.isEncloseXEnabled(encloseType);
        boolean toEncloseY = ParticleGenerator.isEncloseYEnabled(encloseType);
        boolean toEncloseZ = ParticleGenerator.isEncloseZEnabled(encloseType);
        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();
        int count = 0;

        // Enclose
        if (toEncloseX || toEncloseY || toEncloseZ) {

            // Only interior indices 1 to n-2 are visited, so the outermost layer of the grid is
            // never changed. A wall plane that would lie at index 0 or n-1 is therefore not drawn.
            for(int k = 1; k < nBucketsZ-1; k++) {
                for(int j = 1; j < nBucketsY-1; j++) {
                    for (int i = 1; i < nBucketsX-1; i++) {

                        boolean flgToReplace = false;

                        if (toEncloseX) {
                            // Whole planes one index beyond the range are marked, not just the box
                            // outline: with xMinInt 3 and xMaxInt 10, every interior bucket at i=2
                            // or i=11 qualifies.
                            if (i == xMinInt-1 || i == xMaxInt+1)
                                flgToReplace = true;
                        }
                        if (toEncloseY) {
                            if (j == yMinInt-1 || j == yMaxInt+1)
                                flgToReplace = true;
                        }
                        if (toEncloseZ) {
                            if (k == zMinInt-1 || k == zMaxInt+1)
                                flgToReplace = true;
                        }

                        if (flgToReplace) {
                            // Divide setting
                            byte tmpState = this._byteBucketArray.getBucketState(i, j, k);
                            // Buckets already holding stateExcept keep their label, so the wall
                            // can pass through them.
                            if (tmpState != stateExcept) {
                                this._byteBucketArray.setBucketState_DivideIfNeeded(i, j, k, stateAfter);
                                count++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Return the bucket state with the specified extrudeType.
     * extrudeTypeに無効な値が設定されても何もしない。OKとする。
     *
     * @param extrudeType
     * @param index1
     * @param index2
     * @param index3
     * @return
     */
    private byte getBucketState(int extrudeType, int index1, int index2, int index3) {
        // An unrecognised extrudeType reads as EMPTY.
        byte state = BUCKET_LABEL_EMPTY;
        // Each branch undoes the axis rotation chosen in extrude, passing (x, y, z) to the grid.
        if (extrudeType == 100) {
            state = this._byteBucketArray.getBucketState(index3, index1, index2);

        } else if (extrudeType == 200) {
            state = this._byteBucketArray.getBucketState(index2, index3, index1);

        } else if (extrudeType == 300) {
            state = this._byteBucketArray.getBucketState(index1, index2, index3);

        }
        return state;
    }

    /**
     * Writes through the same axis mapping as getBucketState; an unrecognised type writes nothing.
     */
    private void setBucketState(int extrudeType, int index1, int index2, int index3,
            byte state) {
        if (extrudeType == 100) {
            this._byteBucketArray.setBucketState_DivideIfNeeded(index3, index1, index2, state);

        } else if (extrudeType == 200) {
            this._byteBucketArray.setBucketState_DivideIfNeeded(index2, index3, index1, state);

        } else if (extrudeType == 300) {
            this._byteBucketArray.setBucketState_DivideIfNeeded(index1, index2, index3, state);

        }
    }

    /**
     * Create buckets of particle ID from current ByteBucketArray3D.
     * 外部以外のバケツに連番の節点番号を振った3次元配列を作成する。
     */
    public IntBucketArray3D createNodeIDBucketArray() {

        this._logger.info("### Create buckets of particle id.");
        // The ID grid comes from the byte grid, which supplies the same bucket layout for the IDs.
        IntBucketArray3D intBucketArrayParticleID =
                this._byteBucketArray.allocateAsIntBucketArray3D();
        int nBucketsX = this._byteBucketArray.getNumBucketsX();
        int nBucketsY = this._byteBucketArray.getNumBucketsY();
        int nBucketsZ = this._byteBucketArray.getNumBucketsZ();
        int count = 0;

        for(int k = 0; k < nBucketsZ; k++) {
            for(int j = 0; j < nBucketsY; j++) {
                for (int i = 0; i < nBucketsX; i++) {
                    byte bucketState = this._byteBucketArray.getBucketState(i, j, k);
                    // Every bucket that is not OUTSIDE gets the next ID in z-then-y-then-x order
                    // starting at 0; OUTSIDE buckets get no ID here. In a 2x1x1 grid with bucket 0
                    // OUTSIDE and bucket 1 SURFACE, bucket 1 gets ID 0.
                    if (bucketState != BUCKET_LABEL_OUTSIDE) {
                        intBucketArrayParticleID.setBucketState_DivideIfNeeded(i, j, k, count);
                        count++;
                    }
                }
            }
        }

        this._logger.info("### Finish creating buckets of particle id.");

        // IDs run from 0 to the number of non-OUTSIDE buckets minus 1.
        return intBucketArrayParticleID;
    }

    /**
     * 表面ラベルかどうか。
     * @param label
     * @return
     */
    public static boolean isSurfaceLabel(byte label) {
        // True for SURFACE and the nine extra surface labels (values 1 to 10); EMPTY, OUTSIDE,
        // inside and negative labels give false.
        boolean isSurface = false;
        if (label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_1
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_2
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_3
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_4
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_5
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_6
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_7
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_8
                || label == ByteBucketArrayEditor.BUCKET_LABEL_SURFACE_EXTRA_9)
            isSurface = true;
        return isSurface;
    }

    /**
     * 内部のラベルかどうか。
     * @param label
     * @return
     */
    public static boolean isInsideLabel(byte label) {
        // True only for INSIDE1 to INSIDE9 (values 12 to 20). OUTSIDE, EMPTY and the temporary
        // negative markers give false, which is what shrinkSurface relies on when counting.
        boolean isInside = false;
        if (label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE1
                || label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE2
                || label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE3
                || label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE4
                || label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE5
                || label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE6
                || label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE7
                || label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE8
                || label == ByteBucketArrayEditor.BUCKET_LABEL_INSIDE9)
            isInside = true;
        return isInside;
    }

    /**
     * 計測用。
     */
    private void printProgress(long progress, long total) {
        long tmpTime = System.nanoTime();
        // Elapsed time is measured from the previous log line, or from construction for the first
        // one, so each line shows the time taken by that interval rather than a running total.
        double tmpElapse = (tmpTime - this._time) * 1e-9;
        // The percentage uses integer division: 333,333 of 1,000,000 prints 33%.
        String toPrint = "progress : " + progress + " / " + total + " : " + 100L * progress / total + "% : elapse " + tmpElapse + "sec";
        this._logger.info(toPrint);
        // Resetting the base makes the next call report only its own interval.
        this._time = tmpTime;
    }

}
