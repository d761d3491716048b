/*
 * Flags dose-response points whose responses jump far from those of neighbouring doses, and can
 * drop them from a point list. A caller's list is copied, sorted by dose and split by
 * createStructureByDose into groups of equal dose, each sorted by response. identifyOutliers then
 * compares every middle group with the groups on both sides, and the first and last groups with
 * their single neighbour, returning the index values of flagged points. The four thresholds start
 * from the public defaults and can be overridden by a map or by setters; removeExtremeOutliers
 * also keeps its result for getOutlierIndices.
 */
package curvefit.assessment;

import curvefit.util.DoseResponseIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ExtremeOutlierDetection {
    /**
     * Two doses fall in the same group when neither ratio between them exceeds 1 by more than
     * this. For example, 2.71e-10 against 2.71e-10 gives 1.0 and stays grouped, while 8.49e-10
     * against 2.71e-10 gives about 3.13 and starts a new group.
     */
    private static final double EPSILON_RATIO = 1.00000000001; // to allow for small rounding errors

    // default thresholds including end point groups
    public static final double EXTREME_OUTLIERS_LOW_THRESHOLD = -30.0;
    public static final double EXTREME_OUTLIERS_HIGH_THRESHOLD = 30.0;
    public static final double EXTREME_OUTLIERS_LOW_ENDPOINT_THRESHOLD = -30.0;
    /**
     * The endpoint pair applies only to the first and last dose groups, which have one neighbour
     * each; its high default is twice the interior one, so an edge point needs a rise of more than
     * 60 across the gap to be flagged that way.
     */
    public static final double EXTREME_OUTLIERS_HIGH_ENDPOINT_THRESHOLD = 60.0;

    // working thresholds
    private double lowThreshold;
    private double highThreshold;
    private double lowEndThreshold;
    private double highEndThreshold;

    // identified outlier Indices
    private ArrayList<Integer> outlierIndices;

    /**
     * Shared by all instances and by main; the constructor raises its level to DEBUG, so building
     * any detector turns on the debug messages of identifyOutliers for the whole class.
     */
    protected static Logger log = Logger.getLogger(ExtremeOutlierDetection.class.getName());

    // constructors
    public ExtremeOutlierDetection(HashMap<String, Double> constants) {
        lowThreshold = EXTREME_OUTLIERS_LOW_THRESHOLD;
        highThreshold = EXTREME_OUTLIERS_HIGH_THRESHOLD;
        lowEndThreshold = EXTREME_OUTLIERS_LOW_ENDPOINT_THRESHOLD;
        highEndThreshold = EXTREME_OUTLIERS_HIGH_ENDPOINT_THRESHOLD;
        // Applied after the defaults so that keys present in constants override them and absent
        // keys keep the defaults; an empty map, as the no-argument constructor passes, leaves all
        // four defaults in place.
        updateThresholds(constants);

        outlierIndices = new ArrayList<>();
        log.setLevel(Level.DEBUG);
    }

    public ExtremeOutlierDetection() {
        this(new HashMap<String, Double>());
    }

    // configuration methods
    public void updateThresholds(HashMap<String, Double> thresholds) {
        // Each of the four keys is checked on its own, so a map may override any subset, and other
        // keys are ignored. A key that is present but mapped to null fails when doubleValue is
        // called on it.
        if (thresholds.containsKey("EXTREME_OUTLIERS_LOW_THRESHOLD")) {
            lowThreshold = thresholds.get("EXTREME_OUTLIERS_LOW_THRESHOLD").doubleValue();
        }
        if (thresholds.containsKey("EXTREME_OUTLIERS_HIGH_THRESHOLD")) {
            highThreshold = thresholds.get("EXTREME_OUTLIERS_HIGH_THRESHOLD").doubleValue();
        }
        if (thresholds.containsKey("EXTREME_OUTLIERS_LOW_ENDPOINT_THRESHOLD")) {
            lowEndThreshold = thresholds.get("EXTREME_OUTLIERS_LOW_ENDPOINT_THRESHOLD").doubleValue();
        }
        if (thresholds.containsKey("EXTREME_OUTLIERS_HIGH_ENDPOINT_THRESHOLD")) {
            highEndThreshold = thresholds.get("EXTREME_OUTLIERS_HIGH_ENDPOINT_THRESHOLD").doubleValue();
        }
    }

    // methods to identify outliers
    public ArrayList<Integer> identifyExtremeOutliers(ArrayList<DoseResponseIndex> points) {
        ArrayList<DoseResponseIndex> sortedDoseResponseIndices = null;

        // make sure input list is in order of dose. Work on a copy of the
        // incoming list so we don't change the order outside this function.
        if (points instanceof ArrayList<?>) {
            // ArrayList.clone is shallow: the copy can be reordered without touching the caller's
            // list, but both hold the same DoseResponseIndex objects. Because points is declared
            // an ArrayList, this test holds for any non-null argument; a null argument leaves the
            // copy null and the sort below throws.
            sortedDoseResponseIndices = (ArrayList<DoseResponseIndex>) points.clone();
        }
        // createStructureByDose only merges consecutive points, so equal doses must be adjacent;
        // sorting by dose ensures that.
        Collections.sort(sortedDoseResponseIndices, DoseResponseIndex.DOSE_ORDER);
        printDoseResponseIndexList(sortedDoseResponseIndices);

        // copy responses to an array of arrays where each array of response are points with the same dose        
        ArrayList<ArrayList<DoseResponseIndex>> valuesByDose = createStructureByDose(sortedDoseResponseIndices);
        printStructureByDose(valuesByDose);

        // identify outliers of the responses
        ArrayList<Integer> outliers = identifyOutliers(valuesByDose);

        // The result is not stored in outlierIndices, so getOutlierIndices does not reflect this
        // call.
        return outliers;
    }

    /**
     * Returns the dose-sorted copy minus the flagged points and records the flagged index values
     * in outlierIndices; the caller's list keeps all its points and its order.
     */
    public ArrayList<DoseResponseIndex> removeExtremeOutliers(ArrayList<DoseResponseIndex> points) {
        // make sure input list is in order of dose. Work on a copy of the
        // incoming list so we don't change the order outside this function.
        ArrayList<DoseResponseIndex> sortedDoseResponseIndices = null;
        if (points instanceof ArrayList<?>) {
            sortedDoseResponseIndices = (ArrayList<DoseResponseIndex>) points.clone();
        }
        Collections.sort(sortedDoseResponseIndices, DoseResponseIndex.DOSE_ORDER);
        printDoseResponseIndexList(sortedDoseResponseIndices);

        // copy responses to an array of arrays where each array of response are points with the same dose        
        ArrayList<ArrayList<DoseResponseIndex>> valuesByDose = createStructureByDose(sortedDoseResponseIndices);

        // identify outliers of the responses
        outlierIndices = identifyOutliers(valuesByDose);

        // remove outliers from sortedDoseResponseIndices and return it
        for (Integer outlierIndex : outlierIndices) {
            // For each flagged index value, the first point carrying that index is removed.
            // Breaking right after the removal stops the for-each before it advances over the
            // modified list, which would raise ConcurrentModificationException. Cost grows with
            // the flagged count times the list size.
            for (DoseResponseIndex dri: sortedDoseResponseIndices) {
                if (dri.getIndex() == outlierIndex){
                    sortedDoseResponseIndices.remove(dri);
                    break;
                }
            }
        }

        return sortedDoseResponseIndices;
    }

    /**
     * Holds the result of the latest removeExtremeOutliers call, or an empty list if none has run;
     * identifyExtremeOutliers leaves it unchanged. The live list is returned, not a copy.
     */
    public ArrayList<Integer> getOutlierIndices() {
        return outlierIndices;
    }

    // if possible, sort the doseResponseIndices before calling this method
    private ArrayList<ArrayList<DoseResponseIndex>> createStructureByDose(ArrayList<DoseResponseIndex> points) {
        // Starting value for the first comparison: when the first point is checked, the group
        // being built is still empty, so whether a boundary is detected there has no effect.
        double prevDose = -12321.0; // any negative value is good, to start
        ArrayList<DoseResponseIndex> currDoseResponses = new ArrayList<>();
        ArrayList<ArrayList<DoseResponseIndex>> sortedResponsesByDose = new ArrayList<>();

        // create structures of doses for outlier detection
        for (DoseResponseIndex point : points) {
            // as we transition from one dose to next, sort the current array by response 
            if (Math.abs(point.getDose() / prevDose) > EPSILON_RATIO 
                || prevDose / point.getDose() > EPSILON_RATIO) 
            {
                // A boundary is found when either ratio of new dose to previous dose exceeds
                // EPSILON_RATIO; with dose-sorted input, the first test catches the step up to a
                // larger dose. The finished group is sorted by response so identifyOutliers can
                // read its lowest response at get(0) and its highest at the last position.
                if (currDoseResponses.size() > 0) {
                    Collections.sort(currDoseResponses, DoseResponseIndex.RESPONSE_ORDER);
                    if (currDoseResponses instanceof ArrayList<?>) {
                        // A copy is stored because currDoseResponses is cleared and reused for the
                        // next group; adding the list itself would leave every stored group
                        // pointing at the same emptied list.
                        sortedResponsesByDose.add((ArrayList<DoseResponseIndex>) currDoseResponses.clone());
                    }
                }
                // Clearing only after the copy is stored lets one working list serve every group.
                currDoseResponses.clear();
            }
            currDoseResponses.add(point);
            prevDose = point.getDose();
        }
        // Flushes the last group, which no later dose boundary closes; an empty input yields an
        // empty structure.
        if (currDoseResponses.size() > 0) {
            Collections.sort(currDoseResponses, DoseResponseIndex.RESPONSE_ORDER);
            if (currDoseResponses instanceof ArrayList<?>) {
                sortedResponsesByDose.add((ArrayList<DoseResponseIndex>) currDoseResponses.clone());
            }
        }

        return sortedResponsesByDose;
    }

    // diagnostic methods
    private void printDoseResponseIndexList(ArrayList<DoseResponseIndex> list) {
        // Logs one tab-separated line per point, giving its index, dose and response at INFO.
        for (DoseResponseIndex dri : list) {
            log.info(dri.getIndex() + "\t" + dri.getDose() + "\t" + dri.getResponse());
        }
    }

    private void printStructureByDose(ArrayList<ArrayList<DoseResponseIndex>> structure) {
        // Logs one INFO line per dose group, listing its (dose,response) pairs in response order.
        for (int row = 0; row < structure.size(); row++) {
            StringBuilder sb = new StringBuilder();
            sb.append("Row ");
            sb.append(row);
            sb.append("\t");

            ArrayList<DoseResponseIndex> oneRow = structure.get(row);
            for (DoseResponseIndex dri : oneRow) {
                sb.append("(");
                sb.append(dri.getDose());
                sb.append(",");
                sb.append(dri.getResponse());
                sb.append(")\t");
            }

            log.info(sb.toString());
        }
    }

    // property accessors
    public double getHighEndThreshold() {
        return highEndThreshold;
    }

    public void setHighEndThreshold(double highEndThreshold) {
        this.highEndThreshold = highEndThreshold;
    }

    public double getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(double highThreshold) {
        this.highThreshold = highThreshold;
    }

    public double getLowEndThreshold() {
        return lowEndThreshold;
    }

    public void setLowEndThreshold(double lowEndThreshold) {
        this.lowEndThreshold = lowEndThreshold;
    }

    public double getLowThreshold() {
        return lowThreshold;
    }

    public void setLowThreshold(double lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    /*
    Get the list of outlier indices from the valueByDose structure.
    Inner points are compared with the neighbouring doses using the low/high thresholds (default +/-30);
    points at the edges of the curve are compared with the adjacent dose using the end point thresholds (default -30/+60).
     */
    private ArrayList<Integer> identifyOutliers(ArrayList<ArrayList<DoseResponseIndex>> valuesByDose) {
        // Holds index values from getIndex(), not positions in valuesByDose; the initial capacity
        // of 3 is only a size hint.
        ArrayList<Integer> outliers = new ArrayList<>(3);

        // detect outliers between the two endpoint series
        int numDoses = valuesByDose.size();
        // Runs d up to numDoses - 3 so that every middle group has a group on each side; with
        // fewer than three groups, no interior check runs.
        for (int d = 0; d < numDoses - 2; d++) {
            ArrayList<DoseResponseIndex> row1 = valuesByDose.get(d);
            ArrayList<DoseResponseIndex> row2 = valuesByDose.get(d + 1);
            ArrayList<DoseResponseIndex> row3 = valuesByDose.get(d + 2);

            for (DoseResponseIndex row2Entry : row2) {
                // differences to the lowest and the highest response of the previous dose (rows are sorted by ascending response)
                double maxDiff = row2Entry.getResponse() - row1.get(0).getResponse();
                double minDiff = row2Entry.getResponse() - row1.get(row1.size() - 1).getResponse();

                // if row1[last] << row2 >> row3[last], mark row2 as outlier
                if (minDiff > highThreshold && row3.get(row3.size() - 1).getResponse() - row2Entry.getResponse() < lowThreshold) {
                    // Case A: the point exceeds the previous group's highest response by more than
                    // highThreshold, and the next group's highest is more than -lowThreshold below
                    // it. With defaults, a previous highest of 5, a point at 40 and a next highest
                    // of 8 give 40 - 5 = 35 > 30 and 8 - 40 = -32 < -30, so the point is flagged.
                    outliers.add(row2Entry.getIndex());
                    log.debug("A Outlier value " + row2Entry.getResponse() + "\t" + minDiff + "\t"
                        + (row3.get(row3.size() - 1).getResponse() - row2Entry.getResponse()));
                }

                // if row1[first] >> row2 << row3[first], mark row2 as outlier
                if (maxDiff < lowThreshold && row3.get(0).getResponse() - row2Entry.getResponse() > highThreshold) {
                    // Case B mirrors A for a dip: the point lies more than -lowThreshold below the
                    // previous group's lowest response, and the next group's lowest rises more
                    // than highThreshold above it. With the defaults, one point cannot meet both A
                    // and B, since maxDiff is never below minDiff.
                    outliers.add(row2Entry.getIndex());
                    log.debug("B Outlier value " + row2Entry.getResponse() + "\t" + maxDiff + "\t"
                        + (row3.get(0).getResponse() - row2Entry.getResponse()));
                }
            }
        }

        // detect outliers on the endpoints
        ArrayList<DoseResponseIndex> row0 = valuesByDose.get(0);
        // Needs at least two dose groups, because with one group get(1) throws
        // IndexOutOfBoundsException. With exactly two groups, the first and last groups are each
        // other's neighbours.
        ArrayList<DoseResponseIndex> row1 = valuesByDose.get(1);

        // for first end point, check row1[first] >> row0 or row1[last] << row0. Points are pre-sorted
        for (DoseResponseIndex row0Entry : row0) {
            // In the first group, a point is flagged if the next group's lowest response lies more
            // than highEndThreshold above it, or else if the next group's highest lies below it by
            // more than -lowEndThreshold. In main's default data set, -100 against a next-group
            // lowest of 3.58848 gives 103.58848 > 60, so index 2 is flagged; the else-if adds each
            // point at most once here.
            if (row1.get(0).getResponse()-row0Entry.getResponse() > highEndThreshold) {
                log.debug("A end outlier\t" + row0Entry.getResponse() + "\tdiff "
                    + (row1.get(0).getResponse()-row0Entry.getResponse()));
                outliers.add(row0Entry.getIndex());
            }
            else if (row1.get(row1.size() - 1).getResponse()-row0Entry.getResponse() < lowEndThreshold) {
                log.debug("B end outlier\t" + row0Entry.getResponse() + "\tdiff "
                    + (row1.get(row1.size() - 1).getResponse()-row0Entry.getResponse()));
                outliers.add(row0Entry.getIndex());
            }
        }

        // for last end point, check lastRow << nextToLastRow[first] or lastRow >> nextToLastRow[last]
        ArrayList<DoseResponseIndex> nextToLastRow = valuesByDose.get(valuesByDose.size() - 2);
        ArrayList<DoseResponseIndex> lastRow = valuesByDose.get(valuesByDose.size() - 1);
        for (DoseResponseIndex lastRowEntry : lastRow) {
            // The last group is mirrored: a point is flagged if it is more than -lowEndThreshold
            // below the previous group's lowest, or else more than highEndThreshold above its
            // highest. In main's data, -200 against a previous lowest of 10.0 gives -210 < -30,
            // flagging index 32, while 70.97295 gives 60.97295 and then 3.43473 against 67.53822,
            // passing both tests.
            if (lastRowEntry.getResponse() - nextToLastRow.get(0).getResponse() < lowEndThreshold) {
                log.debug("C end outlier\t" + lastRowEntry.getResponse() + "\tdiff "
                    + (lastRowEntry.getResponse()-nextToLastRow.get(0).getResponse()));
                outliers.add(lastRowEntry.getIndex());
            }
            else if (lastRowEntry.getResponse()-nextToLastRow.get(nextToLastRow.size() - 1).getResponse() > highEndThreshold) {
                log.debug("D end outlier\t" + lastRowEntry.getResponse() + "\tdiff "
                    + (lastRowEntry.getResponse()-nextToLastRow.get(nextToLastRow.size() - 1).getResponse()));
                outliers.add(lastRowEntry.getIndex());
            }
        }

        return outliers;
    }

    public static void main(String[] args) {
        // Selects the built-in data: 0 picks eight doses with one point each, and any other value
        // picks eleven doses with three replicates each.
        int testSet = 1;

        Double[] doses = new Double[0];
        Double[] responses = new Double[0];
        if (testSet == 0) {
            doses = new Double[8];
            responses = new Double[8];
            doses[0] = new Double(2.71e-10);
            doses[1] = new Double(8.49e-10);
            doses[2] = new Double(2.66e-09);
            doses[3] = new Double(8.36e-09);
            doses[4] = new Double(2.62e-08);
            doses[5] = new Double(8.23e-08);
            doses[6] = new Double(2.58e-07);
            doses[7] = new Double(8.1e-07);

            responses[0] = new Double(3.71120);
            responses[1] = new Double(7.67236);
            responses[2] = new Double(80.00000);
            responses[3] = new Double(10.00000);
            responses[4] = new Double(44.37175);
            responses[5] = new Double(66.78272);
            responses[6] = new Double(70.97295);
            responses[7] = new Double(72.97295);
        } else {
            doses = new Double[33];
            responses = new Double[33];
            doses[0] = new Double(2.71e-10);
            doses[1] = new Double(2.71e-10);
            doses[2] = new Double(2.71e-10);
            doses[3] = new Double(8.49e-10);
            doses[4] = new Double(8.49e-10);
            doses[5] = new Double(8.49e-10);
            doses[6] = new Double(2.66e-09);
            doses[7] = new Double(2.66e-09);
            doses[8] = new Double(2.66e-09);
            doses[9] = new Double(8.36e-09);
            doses[10] = new Double(8.36e-09);
            doses[11] = new Double(8.36e-09);
            doses[12] = new Double(2.62e-08);
            doses[13] = new Double(2.62e-08);
            doses[14] = new Double(2.62e-08);
            doses[15] = new Double(8.23e-08);
            doses[16] = new Double(8.23e-08);
            doses[17] = new Double(8.23e-08);
            doses[18] = new Double(2.58e-07);
            doses[19] = new Double(2.58e-07);
            doses[20] = new Double(2.58e-07);
            doses[21] = new Double(8.10e-07);
            doses[22] = new Double(8.10e-07);
            doses[23] = new Double(8.10e-07);
            doses[24] = new Double(2.54e-06);
            doses[25] = new Double(2.54e-06);
            doses[26] = new Double(2.54e-06);
            doses[27] = new Double(7.97e-06);
            doses[28] = new Double(7.97e-06);
            doses[29] = new Double(7.97e-06);
            doses[30] = new Double(2.5e-05);
            doses[31] = new Double(2.5e-05);
            doses[32] = new Double(2.5e-05);

            responses[0] = new Double(3.71120);
            responses[1] = new Double(7.67236);
            responses[2] = new Double(-100.0);
            responses[3] = new Double(3.58848);
            responses[4] = new Double(5.92056);
            responses[5] = new Double(10.00000);
            responses[6] = new Double(3.62085);
            responses[7] = new Double(7.06391);
            responses[8] = new Double(10.00000);
            responses[9] = new Double(2.49647);
            responses[10] = new Double(5.56602);
            responses[11] = new Double(10.00000);
            responses[12] = new Double(1.03743);
            responses[13] = new Double(5.60279);
            responses[14] = new Double(10.00000);
            responses[15] = new Double(2.76373);
            responses[16] = new Double(6.66912);
            responses[17] = new Double(10.00000);
            responses[18] = new Double(5.52708);
            responses[19] = new Double(8.30984);
            responses[20] = new Double(10.00000);
            responses[20] = new Double(-50.0);
            responses[21] = new Double(18.49651);
            responses[22] = new Double(19.67604);
            responses[23] = new Double(10.00000);
            responses[24] = new Double(44.37175);
            responses[25] = new Double(44.50549);
            responses[26] = new Double(10.00000);
            responses[27] = new Double(67.53822);
            responses[28] = new Double(66.78272);
            responses[29] = new Double(10.00000);    // outlier when only one bad point
            responses[30] = new Double(74.80214);
            responses[31] = new Double(70.97295);
            responses[32] = new Double(-200.0);      // endpoint outlier
        }

        ArrayList<DoseResponseIndex> doseResponseIndices = new ArrayList<DoseResponseIndex>();
        for (int i = 0; i < doses.length; i++) {
            // The loop position i is stored as each point's index, so the printed outlier indices
            // also address the responses array.
            doseResponseIndices.add(new DoseResponseIndex(doses[i], responses[i], i));
        }

        ExtremeOutlierDetection extremeOutliers = new ExtremeOutlierDetection();
        // identifyExtremeOutliers leaves the constructed list unchanged and returns index values,
        // which are logged below at DEBUG.
        List<Integer> outliers = extremeOutliers.identifyExtremeOutliers(doseResponseIndices);
        for (Integer outlierIndex : outliers) {
            log.debug("Outlier index " + outlierIndex + "\t" + responses[outlierIndex]);
        }

    }

}
