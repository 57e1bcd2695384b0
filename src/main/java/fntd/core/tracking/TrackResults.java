/*
 * Builds a per-track table of 66 numeric columns from trackspot results, or reloads such a table
 * from a CSV file, and hands it out column by column, as an ImageJ ResultsTable, or back as CSV.
 * The analysis constructor runs three steps in fixed order. gatherFromTrackspots allocates the
 * column-major properties array and fills the primary columns. fitTracks runs one FitUnit per
 * channel and frame on a thread pool to fit straight lines x(z) and y(z). getDerivedProperties
 * then computes positions, depths, angles, lengths, volumes and fluence from those columns. All
 * steps share properties, indexed as properties[column][track], and enumerate tracks channel by
 * channel, then frame by frame, in the same order.
 */
package fntd.core.tracking;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.ArrayIndexing;
import Commons.WelfordAlgorithm;

import fntd.core.misc.ActualDepthFinder;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.measure.CurveFitter;
import ij.measure.ResultsTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Deals with results for tracks found from trackspot analysis.
 * The primary results are gathered for each track from the trackspot results,
 * and corresponding dimensions like absolute frame numbers, angles, surface area, etc. are derived.
 */
public final class TrackResults implements Serializable
{
   /**
    * Column names
    */
    public static final String[]  COLUMN_NAMES =
    {
        "channel.no",           "frame.no",             "track.no",
        "valid.track",          "n.pixels.x",           "n.pixels.y",
        "n.channels",           "n.frames",             "n.slices",
        "first.slice.no",       "x.start.px",           "y.start.px",
        "x.end.px",             "y.end.px",             "slice.start",
        "slice.end",            "no.slices",            "no.trackspots",
        "mean.int",             "sd.int",               "mean.width",
        "sd.width",             "xz.slope",             "xz.intercept",
        "yz.slope",             "yz.intercept",         "x.mean.px",
        "y.mean.px",            "frame.x",              "frame.y",
        "x.abs.px",             "y.abs.px",             "rel.sd.int",
        "rel.sd.width",         "x.start.um",           "x.end.um",
        "y.start.um",           "y.end.um",             "z.start.nom.um",
        "z.end.nom.um",         "z.start.act.um",       "z.end.act.um",
        "phi.deg",              "theta.deg",            "mean.xz.slope",
        "mean.yz.slope",        "mean.phi.deg",         "mean.theta.deg",
        "corr.xz.slope",        "corr.yz.slope",        "corr.phi.deg",
        "corr.theta.deg",       "l.um",                 "l.act.um",
        "a.um2",                "v.um3",                "v.act.um3",
        "fluence.cm2",          "total.fluence.cm2",    "angular.corr.factor",
        "sens.corr.factor",     "lower.limit.sens.corr","upper.limit.sens.corr",
        "fov.corr.factor",      "lower.limit.fov.corr", "upper.limit.fov.corr"
    };

    /**
     * Whole-number format at least four characters wide, e.g. 12.6 becomes "  13".
     */
    final String CF_INT   = "%4.0f";
    /**
     * Three decimals in a field at least seven characters wide, e.g. 0.12345 becomes "  0.123".
     */
    final String CF_FLOAT = "%7.3f";
    /**
     * Scientific notation with four fraction digits, e.g. 1234.5 becomes "1.2345e+03";
     * getColumnFormat also falls back to this format.
     */
    final String CF_EXP   = "%5.4e";

     /**
    * Number formats for each column
    */
    final String[]  columnFormats =
    {
       CF_INT,   CF_INT,   CF_INT,   CF_INT,   CF_FLOAT,   CF_FLOAT,   CF_FLOAT,   CF_FLOAT,
       CF_INT,   CF_INT,   CF_INT,   CF_INT,   CF_INT,     CF_INT,     CF_INT,     CF_INT,
       CF_INT,   CF_INT,   CF_EXP,   CF_EXP,   CF_EXP,     CF_EXP,     CF_EXP,     CF_EXP,
       CF_EXP,   CF_EXP,   CF_FLOAT, CF_FLOAT, CF_INT,     CF_INT,     CF_FLOAT,   CF_FLOAT,
       CF_EXP,   CF_EXP,   CF_EXP,   CF_EXP,   CF_EXP,     CF_EXP,     CF_EXP,     CF_EXP,
       CF_EXP,   CF_EXP,   CF_FLOAT, CF_FLOAT, CF_FLOAT,   CF_FLOAT,   CF_FLOAT,   CF_FLOAT,
       CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_FLOAT, CF_EXP,     CF_EXP,     CF_EXP,     CF_EXP,
       CF_EXP,   CF_EXP,   CF_EXP,   CF_EXP,   CF_EXP,     CF_EXP,     CF_EXP,     CF_EXP,
       CF_EXP,   CF_EXP
    };

   /**
    * Current channel number
    */
    public static final int CHANNEL_NO = 0;

   /**
    * Current frame number
    */
    public static final int FRAME_NO = 1;

   /**
    * Current track number
    */
    public static final int TRACK_NO = FRAME_NO + 1;

   /**
    * Whether this track is a valid track (all trackspots are valid)
    */
    public static final int VALID_TRACK = TRACK_NO + 1;

   /**
    * Width of the pixel matrix in pixels
    */
    public static final int N_PIXELS_X = VALID_TRACK + 1;

   /**
    * Height of the pixel matrix in pixels
    */
    public static final int N_PIXELS_Y = N_PIXELS_X + 1;

   /**
    * No of channels
    */
    public static final int N_CHANNELS = N_PIXELS_Y + 1;

   /**
    * No of frames
    */
    public static final int N_FRAMES = N_CHANNELS + 1;

   /**
    * No of slices
    */
    public static final int N_SLICES = N_FRAMES + 1;

   /**
    * First slice no in trackspots
    */
    public static final int FIRST_SLICE_NO = N_SLICES + 1;

   /**
    * x pixel value of first trackspot in this track
    */
    public static final int X_START_PX = FIRST_SLICE_NO + 1;

   /**
    * y pixel value of first trackspot in this track
    */
    public static final int Y_START_PX= X_START_PX + 1;

   /**
    * x pixel value of last trackspot in this track
    */
    public static final int X_END_PX = Y_START_PX + 1;

   /**
    * y pixel value of last trackspot in this track
    */
    public static final int Y_END_PX = X_END_PX + 1;

   /**
    * Start slice no in this track
    */
    public static final int SLICE_START = Y_END_PX + 1;

   /**
    * End slice no in this track
    */
    public static final int SLICE_END = SLICE_START + 1;

   /**
    * No of slices in this track
    */
    public static final int NO_SLICES = SLICE_END + 1;

   /**
    * No of trackspots in this track
    */
    public static final int NO_TRACKSPOTS = NO_SLICES + 1;

   /**
    * Mean trackspot intensity
    */
    public static final int MEAN_INT = NO_TRACKSPOTS + 1;

   /**
    * Standard deviation of trackspot intensity
    */
    public static final int SD_INT = MEAN_INT + 1;

   /**
    * Mean trackspot width
    */
    public static final int MEAN_WIDTH = SD_INT + 1;

   /**
    * Standard deviation of trackspot width
    */
    public static final int SD_WIDTH = MEAN_WIDTH + 1;

   /**
    * Slope of linear regression of x(z)
    */
    public static final int XZ_SLOPE = SD_WIDTH + 1;

   /**
    * Intercept of linear regression of x(z)
    */
    public static final int XZ_INTERCEPT = XZ_SLOPE + 1;

   /**
    * Slope of linear regression of y(z)
    */
    public static final int YZ_SLOPE = XZ_INTERCEPT + 1;

   /**
    * Intercept of linear regression of y(z)
    */
    public static final int YZ_INTERCEPT = YZ_SLOPE + 1;




   /**
    * Number of primary columns gathered from the trackspot results
    */
    public static final int NCOLS_PRIMARY = YZ_INTERCEPT + 1;




  /* DERIVED PROPERTIES */

   /**
    * Mean x pixel value of this track
    */
    public static final int X_MEAN_PX = NCOLS_PRIMARY;

   /**
    * Mean y pixel value of this track
    */
    public static final int Y_MEAN_PX = X_MEAN_PX + 1;

   /**
    * x frame no of this track
    */
    public static final int FRAME_X = Y_MEAN_PX + 1;

   /**
    * y frame no of this track
    */
    public static final int FRAME_Y = FRAME_X + 1;

   /**
    * x position in whole FOV, in px
    */
    public static final int X_MEAN_ABS_PX = FRAME_Y + 1;

   /**
    * y position in whole FOV, in px
    */
    public static final int Y_MEAN_ABS_PX = X_MEAN_ABS_PX + 1;

   /**
    * Rel. standard deviation of trackspot intensity
    */
    public static final int REL_SD_INT = Y_MEAN_ABS_PX + 1;

   /**
    * Rel. standard deviation of trackspot width
    */
    public static final int REL_SD_WIDTH = REL_SD_INT + 1;

   /**
    * Start x coordinate of this track in um
    */
    public static final int X_START_UM = REL_SD_WIDTH + 1;

   /**
    * End x coordinate of this track in um
    */
    public static final int X_END_UM = X_START_UM + 1;

   /**
    * Start y coordinate of this track in um
    */
    public static final int Y_START_UM = X_END_UM + 1;

   /**
    * End y coordinate of this track in um
    */
    public static final int Y_END_UM = Y_START_UM + 1;

   /**
    * Nominal start z coordinate of this track in um
    */
    public static final int Z_START_NOM_UM = Y_END_UM + 1;

   /**
    * Nominal end z coordinate of this track in um
    */
    public static final int Z_END_NOM_UM = Z_START_NOM_UM + 1;

   /**
    * Actual start z coordinate of this track in um (including refraction)
    */
    public static final int Z_START_ACT_UM = Z_END_NOM_UM + 1;

   /**
    * Actual end z coordinate of this track in um (including refraction)
    */
    public static final int Z_END_ACT_UM = Z_START_ACT_UM + 1;

   /**
    * Azimuth angle in degrees
    */
    public static final int PHI_DEG = Z_END_ACT_UM + 1;

   /**
    * Polar angle in degrees
    */
    public static final int THETA_DEG = PHI_DEG + 1;

   /**
    * Mean slope of x(z) over all tracks, used for tilt correction
    */
    public static final int MEAN_XZ_SLOPE = THETA_DEG + 1;

   /**
    * Mean slope of y(z) over all tracks, used for tilt correction
    */
    public static final int MEAN_YZ_SLOPE = MEAN_XZ_SLOPE + 1;

   /**
    * Azimuth angle in degrees from the mean slopes
    */
    public static final int MEAN_PHI_DEG = MEAN_YZ_SLOPE + 1;

   /**
    * Polar angle in degrees from the mean slopes
    */
    public static final int MEAN_THETA_DEG = MEAN_PHI_DEG + 1;

   /**
    * Corrected slope of x(z)
    */
    public static final int CORR_XZ_SLOPE = MEAN_THETA_DEG + 1;

   /**
    * Corrected slope of y(z)
    */
    public static final int CORR_YZ_SLOPE = CORR_XZ_SLOPE + 1;

   /**
    * Azimuth angle in degrees from the corrected slopes
    */
    public static final int CORR_PHI_DEG = CORR_YZ_SLOPE + 1;

   /**
    * Polar angle in degrees from the corrected slopes
    */
    public static final int CORR_THETA_DEG = CORR_PHI_DEG + 1;

   /**
    * Nominal track length between start and end points in um
    */
    public static final int L_UM = CORR_THETA_DEG + 1;

   /**
    * Actual track length between start and end points in um (including refraction)
    */
    public static final int L_ACT_UM = L_UM + 1;

   /**
    * Nominal surface area of track
    */
    public static final int A_UM2 = L_ACT_UM + 1;

   /**
    * Volume of track
    */
    public static final int V_UM3 = A_UM2 + 1;

   /**
    * Actual volume of track (based on actual depth instead of nominal depth)
    */
    public static final int V_ACT_UM3 = V_UM3 + 1;

   /**
    * Fluence from this track in cm^-2
    */
    public static final int FLUENCE_CM2 = V_ACT_UM3 + 1;

   /**
    * Total fluence from all tracks in cm^-2
    */
    public static final int TOTAL_FLUENCE_CM2 = FLUENCE_CM2 + 1;

   /**
    * Number of columns generated in class TrackResults
    */
    public static final int NCOLS_DERIVED = TOTAL_FLUENCE_CM2 - X_MEAN_PX + 1;
    

  /* ADDITIONAL PROPERTIES */

   /**
    * Correction factor for off-normal spot shapes
    */
    public static final int ANGULAR_CORR_FACTOR = TOTAL_FLUENCE_CM2 + 1;

   /**
    * Correction factor for spot intensity fluctuations
    */
    public static final int SENSFLUC_CORR_FACTOR = ANGULAR_CORR_FACTOR + 1;

   /**
    * Lower limit of the spot intensity fluctuation correction
    */
    public static final int SENSFLUC_LOWER_LIMIT = SENSFLUC_CORR_FACTOR + 1;

   /**
    * Upper limit of the spot intensity fluctuation correction
    */
    public static final int SENSFLUC_UPPER_LIMIT = SENSFLUC_LOWER_LIMIT + 1;

   /**
    * Correction factor for spot detection ineffectiveness at frame edges
    */
    public static final int FOV_CORR_FACTOR = SENSFLUC_UPPER_LIMIT+ 1;

   /**
    * Lower limit of correction factor for spot detection ineffectiveness at frame edges
    */
    public static final int FOV_LOWER_LIMIT = FOV_CORR_FACTOR + 1;

   /**
    * Upper limit of correction factor for spot detection ineffectiveness at frame edges
    */
    public static final int FOV_UPPER_LIMIT = FOV_LOWER_LIMIT + 1;

 /**
  * Number of reserved new columns for additional corrections
  */
    public static final int NCOLS_RESERVED = FOV_UPPER_LIMIT- TOTAL_FLUENCE_CM2;

  /**
   * array for storing columns
   */
    private double[][] properties;


   /**
    * Allocate memory and fill result arrays with table entries or zeroes
    *
    * @param dfTrackspots Trackspots class with entries
    * @param options Options variable
    * @throws InterruptedException If the fitting of slopes is interrupted
    */
    public TrackResults(TrackspotResults dfTrackspots, FNTDoptions options) throws InterruptedException
    {
        FNTDoutput.startMessage("Computing track properties...");
  //Find and gather track data from dfTrackspots
        FNTDoutput.message("    ...gather trackspot data", 0);
        // The order matters: this step allocates properties, fitTracks writes slopes and
        // intercepts into those arrays, and getDerivedProperties reads both.
        gatherFromTrackspots(dfTrackspots);
  //Do a linear fit to find track slope and intercept
        FNTDoutput.message("    ...do linear regression (trajectories)", 0);
        // Blocks until every channel/frame fit has finished; an interrupt while waiting propagates
        // out of the constructor as InterruptedException.
        fitTracks(dfTrackspots, options);
  //Calculate nominal tracklengths (nominal z coordinate), areas and volumes
        FNTDoutput.message("\n    ...derived other properties", 0);
        // The returned array is the same properties reference, so the return value is not needed
        // here.
        getDerivedProperties(options);
        FNTDoutput.finishMessage(false);
    }


   /**
    * Allocate memory and fill result arrays with entries from file
    *
    * @param filename Track results file
    * @param options Options variable
    */
    public TrackResults(String filename, FNTDoptions options)
    {
        // Reads the file line by line into string lists: the first line is the header written by
        // saveToCSV, and each further line holds one track.
        File file = new File(filename);
        List<List<String>> rows = new ArrayList<>();
        
        try
        {
            Scanner inputStream = new Scanner(file);

            while (inputStream.hasNext())
            {
                String row = inputStream.nextLine();
                // Splitting on the bare comma keeps the spaces that saveToCSV writes around
                // values; Double.parseDouble ignores leading and trailing whitespace, so parsing
                // below is not disturbed.
                String[] values = row.split(",");
                rows.add(Arrays.asList(values));
            }

            inputStream.close();
        }

        catch (FileNotFoundException e) { FNTDoutput.error("File not found: " + filename); }

        // Row 0 is the header, so nRows counts only data lines, e.g. a header plus 40 tracks gives
        // 40.
        int nRows = rows.size() - 1;
        int nCols = rows.get(0).size();

        // A file is accepted only with at least two data rows and exactly 66 columns (26 primary +
        // 33 derived + 7 reserved), the same count as COLUMN_NAMES.
        if (nRows == 0 || nRows == 1 || nCols != TrackResults.NCOLS_PRIMARY + TrackResults.NCOLS_DERIVED + TrackResults.NCOLS_RESERVED)
            FNTDoutput.error(filename + " is not a valid trackspots result file!");

        // Same column-major layout as the analysis constructor builds, so getNTracks, getColumn
        // and the other accessors behave alike for both sources.
        properties = new double[nCols][nRows];

        for (int i = 0; i < nRows; i++)
        {
            // Offset by one to skip the header line.
            List<String> row = rows.get(i + 1);

            for (int j = 0; j < nCols; j++)
                properties[j][i] = Double.parseDouble(row.get(j));
        }
    }


   /**
    * Return number of tracks
    *
    * @return Number of tracks
    */
    public int getNTracks() { return properties[0].length; }


   /**
    * Return result table
    *
    * @return Result table
    */
    public double[][] getProperties() { return properties; }


   /**
    * Return number formats
    *
    * @return Number formats
    */
    public String[] getColumnFormats() { return columnFormats; }


   /**
    * Return column number formats
    *
    * @param colIndex Column to return format for
    * @return Column number formats
    */
    public String getColumnFormat(int colIndex)
    {
        // Out-of-range indices get the scientific format instead of throwing.
        if (colIndex >= 0 && colIndex < COLUMN_NAMES.length)
            return columnFormats[colIndex];

        else
            return CF_EXP;
    }


   /**
    * Return array of table column names
    *
    * @return array of table column names
    */
    public static String[] getColumnNames() { return COLUMN_NAMES; }


   /**
    * Return column name
    *
    * @param colIndex Column to get name for
    * @return Column name
    */
    public static String getColumnName(int colIndex)
    {
        // Indices outside COLUMN_NAMES, e.g. -1 or 66, give an empty name.
        if (colIndex >= 0 && colIndex < COLUMN_NAMES.length)
            return COLUMN_NAMES[colIndex];

        else
            return "";
    }


   /**
    * Return whole column
    *
    * @param colIndex Column to get
    * @return Column values
    */
    public double[] getColumn(int colIndex) { return properties[colIndex]; }


   /**
    * Set whole column
    *
    * @param values column values to write into table
    * @param colIndex Column to write values into
    */
    public void setColumn(double[] values, int colIndex)
    {
        // Copies into the existing column array rather than replacing it, so arrays obtained
        // earlier through getColumn see the new values; values must hold at least getNTracks()
        // entries, and extra entries are ignored.
        System.arraycopy(values, 0, properties[colIndex], 0, getNTracks());
    }


   /**
    * Save results into .csv file.
    *
    * @param filename String containing filename
    * @throws IOException If file could not be created
    */
    public void saveToCSV(String filename) throws IOException
    {
        // Writes a header of column names joined by ", ", then one line per track holding every
        // column in index order.
        BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
        StringBuilder builder = new StringBuilder();

  // create first line with column names
        String[] columnNames = getColumnNames();
        String colRow = "";
        for (int i = 0; i < columnNames.length - 1; i++)
            colRow += columnNames[i] + ", ";

        colRow += columnNames[columnNames.length - 1]+ "\n";
        builder.append(colRow);
        writer.write(builder.toString());

  // fill in column values
        for (int j = 0; j < properties[0].length; j++)
        {
            // The outer loop walks tracks and the inner loop columns, transposing the column-major
            // storage into one CSV row per track.
            builder = new StringBuilder();

            for (int i = 0; i < properties.length; i++)
            {
                // Values use Double's default string form, not columnFormats; each is followed by
                // a space and, except the last, by ", ", so a row reads like "1.0 , 3.0 , ... ,
                // 0.0 ".
                builder.append(properties[i][j]).append(" ");
                
                if (i < properties.length - 1)
                    builder.append(", ");
            }

            builder.append("\n");
            writer.write(builder.toString());
        }

        writer.close();
    }


   /**
    * Extracts and gathers track properties from dfTrackspot trackspots table.
    * Allocates the table holding track properties and fills in trackspot based properties.
    *
    * @param dfTrackspots Trackspots class containing all measured trackspot parameters
    */
    private void gatherFromTrackspots(TrackspotResults dfTrackspots)
    {
        // Allocates all 66 columns for every track at once; derived columns stay 0 until
        // getDerivedProperties fills them. dfTrackspots.getNTracks() must equal the total number
        // of unique track numbers over all channels and frames, because one row is filled per such
        // track.
        properties = new double[NCOLS_PRIMARY + NCOLS_DERIVED + NCOLS_RESERVED][dfTrackspots.getNTracks()];
        // Running row index across all channels and frames, advanced channel-major, then by frame,
        // then in getUniqueTrackNos order; fitTracks copies its fit results in this same order.
        int curTrackIdx=0;

        for (int channelIdx = 0; channelIdx < dfTrackspots.getNChannels(); channelIdx++)
        {
            for (int frameIdx = 0; frameIdx < dfTrackspots.getNFrames(); frameIdx++)
            {
                int [] curTrackNos = dfTrackspots.getUniqueTrackNos(channelIdx,frameIdx);
                // Frames without tracks contribute no rows.
                if (curTrackNos.length==0) continue;

                for (int i = 0; i < curTrackNos.length; i++)
                {
                    int curTrackNo = curTrackNos[i];
                    // Trackspot rows for this track, indexed [trackspot column][spot]; per-image
                    // values such as channel, frame and image dimensions are read from the first
                    // spot.
                    double[][] curTrackspots = dfTrackspots.getResultsForTrackNo(channelIdx, frameIdx, curTrackNo);

                    properties[CHANNEL_NO][curTrackIdx]= curTrackspots[TrackspotResults.CHANNEL_NO][0];
                    properties[FRAME_NO][curTrackIdx]= curTrackspots[TrackspotResults.FRAME_NO][0];
                    properties[TRACK_NO][curTrackIdx]= curTrackNo;
                    // 1 only when every flag in trackspot column VALID_TRACK casts to true, otherwise 0;
                    // getResultsTable shows this as Yes or No.
                    properties[VALID_TRACK][curTrackIdx]= ArrayCalc.areAllTrue(ArrayCasting.arrayCastToBool(curTrackspots[TrackspotResults.VALID_TRACK])) ? 1 : 0;
                    properties[N_PIXELS_X][curTrackIdx]= curTrackspots[TrackspotResults.N_PIXELS_X][0];
                    properties[N_PIXELS_Y][curTrackIdx]= curTrackspots[TrackspotResults.N_PIXELS_Y][0];
                    properties[N_CHANNELS][curTrackIdx]= curTrackspots[TrackspotResults.N_CHANNELS][0];
                    properties[N_FRAMES][curTrackIdx]= curTrackspots[TrackspotResults.N_FRAMES][0];
                    properties[N_SLICES][curTrackIdx]= curTrackspots[TrackspotResults.N_SLICES][0];
                    properties[FIRST_SLICE_NO][curTrackIdx]= curTrackspots[TrackspotResults.FIRST_SLICE_NO][0];

                    // Boxes the slice numbers so Collections.min and max can be used on them; the
                    // casts back to double unbox the Double results.
                    Double[] sliceArray = ArrayUtils.toObject(curTrackspots[TrackspotResults.SLICE_NO]);
                    List slices = Arrays.asList(sliceArray);
                    properties[SLICE_START][curTrackIdx] = (double) Collections.min(slices);
                    properties[SLICE_END][curTrackIdx] = (double) Collections.max(slices);

                    // indexOf returns the first spot whose slice equals the minimum or maximum,
                    // and these two spots become the start and end points below.
                    int startSliceIdx = slices.indexOf(properties[SLICE_START][curTrackIdx]);
                    int endSliceIdx = slices.indexOf(properties[SLICE_END][curTrackIdx]);
                    // Counted from the positions of those two spots in the list, e.g. slices {3,
                    // 4, 5, 6} give indices 0 and 3, so NO_SLICES is 4.
                    properties[NO_SLICES][curTrackIdx] = endSliceIdx-startSliceIdx+1;

                    // Start and end pixel coordinates come from trackspot columns X and Y of the
                    // lowest-slice and highest-slice spots.
                    properties[X_START_PX][curTrackIdx] = curTrackspots[TrackspotResults.X][startSliceIdx];
                    properties[Y_START_PX][curTrackIdx] = curTrackspots[TrackspotResults.Y][startSliceIdx];
                    properties[X_END_PX][curTrackIdx] = curTrackspots[TrackspotResults.X][endSliceIdx];
                    properties[Y_END_PX][curTrackIdx] = curTrackspots[TrackspotResults.Y][endSliceIdx];

                    properties[NO_TRACKSPOTS][curTrackIdx] = curTrackspots[0].length;

            // standard deviation and mean of intensity
                    double[] intensities = ArrayIndexing.getSubArray(curTrackspots[TrackspotResults.AMPLITUDE],
                                                                     ArrayIndexing.getIndices(FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO, curTrackspots[TrackspotResults.BELOW_DIST],true));

                    // Intensities come from trackspot column AMPLITUDE, restricted to the indices that
                    // ArrayIndexing.getIndices selects by comparing column BELOW_DIST with BELOW_CRITICAL_DISTANCE_NO; widths
                    // below use column WIDTH with the same selection.
                    WelfordAlgorithm wa = new WelfordAlgorithm(intensities);
                    properties[MEAN_INT][curTrackIdx] = wa.getMean();
                    properties[SD_INT][curTrackIdx] = wa.getSD();

            // standard deviation and mean of widths
                    double[] widths = ArrayIndexing.getSubArray(curTrackspots[TrackspotResults.WIDTH],
                                                                ArrayIndexing.getIndices(FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_NO, curTrackspots[TrackspotResults.BELOW_DIST], true));
                    // A fresh accumulator keeps the width statistics separate from the
                    // intensities.
                    wa = new WelfordAlgorithm(widths);
                    properties[MEAN_WIDTH][curTrackIdx] = wa.getMean();
                    properties[SD_WIDTH][curTrackIdx] = wa.getSD();

           // initialize corrected properties
                    properties[ANGULAR_CORR_FACTOR][curTrackIdx]  = 1;
                    // Every correction factor starts at 1 and every correction limit at 0 for each
                    // track.
                    properties[SENSFLUC_CORR_FACTOR][curTrackIdx] = 1;
                    properties[SENSFLUC_UPPER_LIMIT][curTrackIdx] = 0;
                    properties[SENSFLUC_LOWER_LIMIT][curTrackIdx] = 0;
                    properties[FOV_CORR_FACTOR][curTrackIdx]      = 1;
                    properties[FOV_UPPER_LIMIT][curTrackIdx]      = 0;
                    properties[FOV_LOWER_LIMIT][curTrackIdx]      = 0;


                    // Advanced only after every column of the current row is set.
                    curTrackIdx++;
                }
            }
        }
    }


   /**
    * Fits lines along tracks and stores the intercept and the slope of the linear regression,
    * both for the x(z) and y(z) directions
    *
    * @param dfTrackspots Trackspots class with all measured and derived trackspot parameters
    * @param options Options variable
    * @throws InterruptedException If multithreading is interrupted
    */
    private void fitTracks(TrackspotResults dfTrackspots, FNTDoptions options) throws InterruptedException
    {
        // One unit of work per channel-frame pair, e.g. 2 channels × 9 frames give 18 units and a
        // latch count of 18.
        int nFrames = dfTrackspots.getNFrames();
        final int nChannels = dfTrackspots.getNChannels();
        final int totalFrames = nFrames * nChannels;

        // Selects the thread-pool path; the else branch runs the same units one after another and
        // copies the results in the same order.
        boolean parallel = true;

        if (parallel) //make parallel
        {
            // Pool size is one less than the available processors but at least 1, e.g. 8
            // processors give 7 workers and 1 processor gives 1.
            final ExecutorService exec = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));  // allocate 1 cpu for other processes

        // Create a CountDownLatch to signal when all Runnables are done.
            final CountDownLatch latch = new CountDownLatch(totalFrames);

       // organize runnables
            FitUnit[] runnables = new FitUnit[totalFrames];

            // Units are created channel-major, then by frame, matching the row order of
            // gatherFromTrackspots.
            int rIndex = 0;

            for (int channelIdx = 0; channelIdx < nChannels; channelIdx++)
                for (int frameIdx = 0; frameIdx < nFrames; frameIdx++)
                    runnables[rIndex++] = new FitUnit(channelIdx, frameIdx, dfTrackspots, options);

            FNTDoutput fp = new FNTDoutput();
            // The progress thread is given the same latch and the unit count.
            fp.startProgressThread(latch, totalFrames);

            for (final FitUnit r : runnables)
            {
                // The latch must be set before execute, because run counts it down on every exit,
                // including empty frames.
                r.setLatch(latch);
                exec.execute(r);
            }

         // Wait until all threads are finished
            latch.await();
            // Every unit has counted down by now, so shutdown only lets the idle pool threads end.
            exec.shutdown();
            fp.stopProgressThread();

            // The FitUnit fields are read only after latch.await returns; CountDownLatch makes
            // writes done before countDown visible here. Each unit's arrays go into the shared
            // columns at the running trackIndex, e.g. units with 3, 0 and 5 tracks fill rows 0-2
            // and then 3-7.
            rIndex = 0;
            int trackIndex = 0;
            for (int i = 0; i < nChannels; i++)
            {
                for (int j = 0; j < nFrames; j++)
                {
                    int nTracks = runnables[rIndex].getNTracks();
                    System.arraycopy(runnables[rIndex].getXZIntercept(), 0, properties[XZ_INTERCEPT], trackIndex, nTracks);
                    System.arraycopy(runnables[rIndex].getYZIntercept(), 0, properties[YZ_INTERCEPT], trackIndex, nTracks);
                    System.arraycopy(runnables[rIndex].getXZSlope(),     0, properties[XZ_SLOPE],     trackIndex, nTracks);
                    System.arraycopy(runnables[rIndex].getYZSlope(),     0, properties[YZ_SLOPE],     trackIndex, nTracks);

                    trackIndex += nTracks;
                    rIndex++;
                }
            }
        }

        else // do it on a single thread
        {
            int trackIndex = 0;
            for (int channelIdx=0; channelIdx<nChannels; channelIdx++)
            {
                for (int frameIdx=0; frameIdx<nFrames; frameIdx++)
                {
                    // Each unit gets its own single-thread executor and is awaited before the next
                    // one starts, so rows come out in the same channel-major order as the pool
                    // path.
                    Executor exec = Executors.newSingleThreadExecutor();
                    FitUnit runnable = new FitUnit(channelIdx, frameIdx, dfTrackspots, options);
                    CountDownLatch latch = new CountDownLatch(1);
                    runnable.setLatch(latch);
                    exec.execute(runnable);
                    latch.await();

                    int nTracks = runnable.getNTracks();
                    System.arraycopy(runnable.getXZIntercept(),0,properties[XZ_INTERCEPT], trackIndex, nTracks);
                    System.arraycopy(runnable.getYZIntercept(),0,properties[YZ_INTERCEPT], trackIndex, nTracks);
                    System.arraycopy(runnable.getXZSlope(),    0,properties[XZ_SLOPE],     trackIndex, nTracks);
                    System.arraycopy(runnable.getYZSlope(),    0,properties[YZ_SLOPE],     trackIndex, nTracks);

                    trackIndex += nTracks;
                }
            }
        }
    }


    /**
     * Fits straight lines for all tracks of one channel and frame. It is an inner class so it can
     * call the enclosing instance's unit conversion and depth methods; its results sit in its
     * fields until fitTracks reads them after the latch opens.
     */
    public class FitUnit implements Runnable
    {
        private final int channelIdx;
        private final int frameIdx;
        /**
         * Set through setLatch before the unit is executed; run dereferences it.
         */
        private CountDownLatch latch;
        private final TrackspotResults dfTrackspots;
        private final FNTDoptions options;

        /**
         * One entry per track in getUniqueTrackNos order; written by run and read by fitTracks
         * only after the latch is released.
         */
        double[] xzIntercept;
        double[] xzSlope;
        double[] yzIntercept;
        double[] yzSlope;
        /**
         * Number of unique tracks in this channel and frame, set at the start of run.
         */
        int nTracks;

        public FitUnit(int orgChannelIdx, int orgFrameIdx, TrackspotResults dfTrackspots, FNTDoptions options)
        {
            channelIdx=orgChannelIdx;
            frameIdx=orgFrameIdx;
            this.dfTrackspots = dfTrackspots;
            this.options = options;
        }

        public int getNTracks() { return nTracks; }
        public double[] getXZIntercept() { return xzIntercept; }
        public double[] getYZIntercept() { return yzIntercept; }
        public double[] getXZSlope() { return xzSlope; }
        public double[] getYZSlope() { return yzSlope; }
        public void setLatch(CountDownLatch latch) { this.latch = latch; }

        @Override
        public void run()
        {
            int[] curTrackNos = dfTrackspots.getUniqueTrackNos(channelIdx,frameIdx);
            nTracks = curTrackNos.length;
            if (nTracks==0)
            {
                // An empty frame still counts down so the latch can reach zero; all four fields
                // refer to one empty array, and fitTracks copies 0 elements from it.
                xzIntercept = yzIntercept = xzSlope = yzSlope = new double[0];
                latch.countDown();
                return;
            }

            ArrayList<Double> xzInterceptList = new ArrayList<>();
            ArrayList<Double> yzInterceptList = new ArrayList<>();
            ArrayList<Double> xzSlopeList = new ArrayList<>();
            ArrayList<Double> yzSlopeList = new ArrayList<>();

            for (int i = 0; i < nTracks; i++)
            {
                int curTrackNo = curTrackNos[i];
                double[][] curTrackspots = dfTrackspots.getResultsForTrackNo(channelIdx, frameIdx, curTrackNo);
                // Pixel coordinates of every spot are scaled to micrometres by the voxel size.
                double[] x_um = TrackResults.this.getX_um(curTrackspots[TrackspotResults.X], options);
                double[] y_um = TrackResults.this.getY_um(curTrackspots[TrackspotResults.Y], options);

               // calculate depth coordinates from slice no. adding offset from first frame slice
                double sliceOffset = curTrackspots[TrackspotResults.FIRST_SLICE_NO][0] - 1; // -1 because slice no 1 has offset 0
                // Spot slice numbers are relative to the first slice; adding FIRST_SLICE_NO - 1
                // gives absolute slice numbers, e.g. first slice 11 and spot slice 3 give 13.
                double[] trueSliceNo = new double[x_um.length];
                ArrayCalc.addToArray(curTrackspots[TrackspotResults.SLICE_NO], sliceOffset, trueSliceNo);
                // Actual depths are evaluated at each spot's own x and y, since getActualDepths_um
                // takes lateral coordinates per spot.
                double[] zActual_um = TrackResults.this.getActualZ_um(trueSliceNo, x_um, y_um, options);

            // do linear regression using a CurveFitter
                if (curTrackspots[0].length>1)
                {
                    // Fits x = a + b·z with depth as the independent variable; getParams returns a
                    // at index 0 (intercept) and b at index 1 (slope), so a track with constant x
                    // gets slope 0.
                    CurveFitter cf = new CurveFitter(zActual_um, x_um);
                    cf.doFit(CurveFitter.STRAIGHT_LINE);
                    double[] xParam = cf.getParams();

                    xzInterceptList.add(xParam[0] );
                    xzSlopeList.add(xParam[1]);

                    cf = new CurveFitter(zActual_um, y_um);
                    cf.doFit(CurveFitter.STRAIGHT_LINE);
                    double[] yParam = cf.getParams();

                    yzInterceptList.add(yParam[0]);
                    yzSlopeList.add(yParam[1]);
                }
                // a single trackspot gives its position as intercept and zero slope
                else
                {
                    // A single spot allows no fitted line: its position serves as intercept and
                    // both slopes are 0, which later gives azimuth and polar angles of 0.
                    xzInterceptList.add(x_um[0]);
                    xzSlopeList.add(0d);

                    yzInterceptList.add(y_um[0]);
                    yzSlopeList.add(0d);
                }
            }

            // Exactly one entry is added per track, so this equals nTracks.
            int nTracksLocal = xzInterceptList.size();

            xzIntercept = new double[nTracksLocal];
            yzIntercept = new double[nTracksLocal];
            xzSlope = new double[nTracksLocal];
            yzSlope = new double[nTracksLocal];

            // Unboxes the lists into the primitive arrays that fitTracks copies with
            // System.arraycopy.
            for (int i=0; i<xzInterceptList.size(); i++)
            {
                xzIntercept[i] = xzInterceptList.get(i);
                yzIntercept[i] = yzInterceptList.get(i);
                xzSlope[i] = xzSlopeList.get(i);
                yzSlope[i] = yzSlopeList.get(i);
            }

            // Counted down only after all four arrays are written, which is what makes them
            // visible to the thread waiting in fitTracks.
            latch.countDown();
        }
    }


   /**
    * Calculates all properties for all tracks from already filled in trackspot parameters.
    * Thus, the other table columns are generated.
    *
    * @param options Options variable
    * @return Properties results table by reference
    */
    private double[][] getDerivedProperties(FNTDoptions options)
    {
        // Mean pixel position of each track, taken from its start and end pixel coordinates.
        properties[X_MEAN_PX]= getXMean();
        properties[Y_MEAN_PX]= getYMean();

        double[] meanX = properties[X_MEAN_PX];
        double[] meanY = properties[Y_MEAN_PX];

    // get absolute position in FOV
        int[] frameNo = ArrayCasting.arrayCastToInt(properties[FRAME_NO]);

        // The largest frame number serves as the frame count for the grid. Image size is read from
        // the first track and applied to all, so at least one track must exist.
        int nFrames = ArrayCalc.getMaxValue(frameNo);
        int nPixelsX = (int)properties[N_PIXELS_X][0];
        int nPixelsY = (int)properties[N_PIXELS_Y][0];

        // Frames form a square grid of floor(sqrt(nFrames)) per side; getAbsCoordinates fills the
        // public arrays read below.
        FrameCoordinates fc = new FrameCoordinates(nFrames,nPixelsX,nPixelsY);

        fc.getAbsCoordinates(meanX, meanY, frameNo);

        // frameNo.length equals the track count, so each copy fills a whole column.
        System.arraycopy(ArrayCasting.arrayCastToDouble(fc.frameNoX), 0, properties[FRAME_X], 0, frameNo.length);
        System.arraycopy(ArrayCasting.arrayCastToDouble(fc.frameNoY), 0, properties[FRAME_Y], 0, frameNo.length);
        System.arraycopy(fc.absX, 0, properties[X_MEAN_ABS_PX], 0, frameNo.length);
        System.arraycopy(fc.absY, 0, properties[Y_MEAN_ABS_PX], 0, frameNo.length);

        properties[REL_SD_INT]= getRelSdIntensity();
        properties[REL_SD_WIDTH]= getRelSdWidth();

        // Zero lateral coordinates: the start and end depths below are evaluated at x = y = 0 for
        // every track.
        double[] zeroes = new double[getNTracks()];
        Arrays.fill(zeroes, 0);

        // start and end slice coordinates at the slice edges (-0.5 / +0.5), shifted by the first slice offset
        double[] zStart = new double[getNTracks()];
        double[] zEnd = new double[getNTracks()];
        // Start depth is taken at the lower edge of the first slice and end depth at the upper
        // edge of the last one, in absolute slice numbers. For example, first slice 11 (offset 10)
        // and slices 3 to 6 give 12.5 and 16.5. The offset comes from track 0.
        double sliceOffset = properties[FIRST_SLICE_NO][0] - 1;
        ArrayCalc.addToArray(properties[SLICE_START], sliceOffset - 0.5, zStart);
        ArrayCalc.addToArray(properties[SLICE_END], sliceOffset + 0.5, zEnd);


        // Starting coordinates
        properties[Z_START_NOM_UM]= getNominalZ_um(zStart,zeroes,zeroes,options);
        // Nominal depths use options with refraction switched off, and actual depths use the
        // configured optics, so the two columns differ only by refraction.
        properties[Z_START_ACT_UM]= getActualZ_um(zStart,zeroes,zeroes,options);

        // Ending coordinates
        properties[Z_END_NOM_UM]= getNominalZ_um(zEnd,zeroes,zeroes,options);
        properties[Z_END_ACT_UM]= getActualZ_um(zEnd,zeroes,zeroes,options);

        // Evaluates each fitted x(z) and y(z) line at the track's actual start and end depth to
        // give coordinates in micrometres, e.g. slope 0.5, intercept 10 µm and depth 20 µm give x
        // = 20 µm.
        ArrayCalc.linEqArray(properties[XZ_SLOPE], properties[Z_START_ACT_UM], properties[XZ_INTERCEPT],properties[X_START_UM]);
        ArrayCalc.linEqArray(properties[YZ_SLOPE], properties[Z_START_ACT_UM], properties[YZ_INTERCEPT],properties[Y_START_UM]);
        ArrayCalc.linEqArray(properties[XZ_SLOPE], properties[Z_END_ACT_UM], properties[XZ_INTERCEPT],properties[X_END_UM]);
        ArrayCalc.linEqArray(properties[YZ_SLOPE], properties[Z_END_ACT_UM], properties[YZ_INTERCEPT],properties[Y_END_UM]);

    // Create azimuth phi and polar angle theta from coordinates (degrees)
        properties[PHI_DEG]= getAzimuth_deg(properties[XZ_SLOPE], properties[YZ_SLOPE]);
        // Angles from the raw fitted slopes; the same two helpers are reused for the mean and
        // corrected slopes below.
        properties[THETA_DEG]= getPolar_deg(properties[XZ_SLOPE], properties[YZ_SLOPE]);

    // Create mean azimuth phi and polar angle theta from mean tilt (degrees)
        double mean_xzSlope = ArrayCalc.getMeanValue(properties[XZ_SLOPE]);
        double mean_yzSlope = ArrayCalc.getMeanValue(properties[YZ_SLOPE]);
        // Every row gets the same mean slopes, so the mean angle columns are constant across
        // tracks.
        Arrays.fill(properties[MEAN_XZ_SLOPE], mean_xzSlope);
        Arrays.fill(properties[MEAN_YZ_SLOPE], mean_yzSlope);
        properties[MEAN_PHI_DEG]= getAzimuth_deg(properties[MEAN_XZ_SLOPE], properties[MEAN_YZ_SLOPE]);
        properties[MEAN_THETA_DEG]= getPolar_deg(properties[MEAN_XZ_SLOPE], properties[MEAN_YZ_SLOPE]);

    // Correct slopes by the mean slopes (-> tilt correction) and the configured slope offsets
        if (options.sampleOptions.surfaceParam_tiltCorrection)
        {
            // With tilt correction the mean slope over all tracks is subtracted from each slope,
            // e.g. 0.12 with mean 0.02 becomes 0.10.
            ArrayCalc.addToArray(properties[XZ_SLOPE],-1.0 * mean_xzSlope, properties[CORR_XZ_SLOPE]);
            ArrayCalc.addToArray(properties[YZ_SLOPE],-1.0 * mean_yzSlope, properties[CORR_YZ_SLOPE]);
        }
        else
        {
            // Without tilt correction the raw slopes are copied unchanged.
            System.arraycopy(properties[XZ_SLOPE], 0, properties[CORR_XZ_SLOPE], 0, getNTracks());
            System.arraycopy(properties[YZ_SLOPE], 0, properties[CORR_YZ_SLOPE], 0, getNTracks());
        }

        // The configured slope offsets are subtracted in both cases, in place, e.g. 0.10 with
        // offset 0.01 becomes 0.09.
        ArrayCalc.addToArray(properties[CORR_XZ_SLOPE], -1.0 * options.sampleOptions.surfaceParam_xzSlopeOffset, properties[CORR_XZ_SLOPE]);
        ArrayCalc.addToArray(properties[CORR_YZ_SLOPE], -1.0 * options.sampleOptions.surfaceParam_yzSlopeOffset, properties[CORR_YZ_SLOPE]);

        properties[CORR_PHI_DEG]= getAzimuth_deg(properties[CORR_XZ_SLOPE], properties[CORR_YZ_SLOPE]);
        properties[CORR_THETA_DEG]= getPolar_deg(properties[CORR_XZ_SLOPE], properties[CORR_YZ_SLOPE]);

        // Scratch array reused for the squared differences.
        double[] tmp = new double[getNTracks()];

    // Nominal length of tracks in um
        ArrayCalc.subArrays(properties[X_END_UM], properties[X_START_UM], tmp);
        // Builds the squared length in L_UM step by step: dx², plus dy², plus dz² from nominal
        // depths, then the square root; e.g. dx 3, dy 4 and dz 12 µm give 13 µm.
        ArrayCalc.multArrays(tmp, tmp, properties[L_UM]);

        ArrayCalc.subArrays(properties[Y_END_UM], properties[Y_START_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);

        ArrayCalc.addArrays(tmp, properties[L_UM], properties[L_UM]);

        ArrayCalc.subArrays(properties[Z_END_NOM_UM], properties[Z_START_NOM_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);

        ArrayCalc.addArrays(tmp, properties[L_UM], properties[L_UM]);

        ArrayCalc.sqrtArray(properties[L_UM],properties[L_UM]);

    // Actual length of tracks in um
        ArrayCalc.subArrays(properties[X_END_UM], properties[X_START_UM], tmp);
        // Same steps with actual depths for dz; in both lengths the x and y ends come from
        // evaluating the fit at actual depths.
        ArrayCalc.multArrays(tmp, tmp, properties[L_ACT_UM]);

        ArrayCalc.subArrays(properties[Y_END_UM], properties[Y_START_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);

        ArrayCalc.addArrays(tmp, properties[L_ACT_UM], properties[L_ACT_UM]);

        ArrayCalc.subArrays(properties[Z_END_ACT_UM], properties[Z_START_ACT_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);

        ArrayCalc.addArrays(tmp, properties[L_ACT_UM], properties[L_ACT_UM]);

        ArrayCalc.sqrtArray(properties[L_ACT_UM], properties[L_ACT_UM]);

    // calculate surface area and volumes
        double a_um2 = options.sampleOptions.voxelSize_x_um * properties[N_PIXELS_X][0] *
                       options.sampleOptions.voxelSize_y_um * properties[N_PIXELS_Y][0];

        // Area is the lateral size of one frame, e.g. 512 × 512 px at 0.4 µm per px gives 204.8 ×
        // 204.8 = 41943.04 µm², the same in every row.
        Arrays.fill(properties[A_UM2],a_um2);
        // Volume spans from the smallest start depth to the largest end depth over all tracks, so
        // it is the same in every row too.
        Arrays.fill(properties[V_UM3],a_um2 * (ArrayCalc.getMaxValue(properties[Z_END_NOM_UM]) -
                                               ArrayCalc.getMinValue(properties[Z_START_NOM_UM])));
        Arrays.fill(properties[V_ACT_UM3],a_um2 * (ArrayCalc.getMaxValue(properties[Z_END_ACT_UM]) -
                                                   ArrayCalc.getMinValue(properties[Z_START_ACT_UM])));

    // calculate fluence from track (nominal volume), um^-2 converted to cm^-2
        ArrayCalc.divArrays(properties[L_UM], properties[V_UM3], properties[FLUENCE_CM2]);
        // L/V is track length per volume in µm⁻²; multiplying by 1e8 µm² per cm² gives cm⁻², e.g.
        // 100 µm / 4.2e6 µm³ ≈ 2.38e-5 µm⁻² ≈ 2381 cm⁻².
        properties[FLUENCE_CM2] = ArrayCalc.multArray(properties[FLUENCE_CM2],1e8);

        double totalFluence = 0;

        for (int i = 0; i < properties[FLUENCE_CM2].length; i++)
            totalFluence += properties[FLUENCE_CM2][i];

        // The sum over all tracks is divided by N_FRAMES from track 0 and stored in every row,
        // e.g. a sum of 9.0e5 cm⁻² over 9 frames gives 1.0e5.
        Arrays.fill(properties[TOTAL_FLUENCE_CM2], totalFluence / properties[N_FRAMES][0]);

        // Returns the shared properties array itself.
        return properties;
    }


   /**
    * Calculates and returns x coordinate of trackspots in um
    *
    * @param x_px x coordinate of trackspots in px
    * @param options Options variable
    * @return x_um x coordinate of trackspots in um
    */
    private double[] getX_um(double [] x_px, FNTDoptions options)
    {
        // Scales each pixel coordinate by the x voxel size, e.g. 100 px at 0.4 µm per px gives 40
        // µm.
        return ArrayCalc.multArray(x_px,options.sampleOptions.voxelSize_x_um);
    }


   /**
    * Calculates and returns y coordinate of trackspots in um
    *
    * @param y_px y coordinate of trackspots in px
    * @param options Options variable
    * @return y_um y coordinate of trackspots in um
    */
    private double [] getY_um(double [] y_px, FNTDoptions options)
    {
        // Same scaling as getX_um, using the y voxel size.
        return ArrayCalc.multArray(y_px,options.sampleOptions.voxelSize_y_um);
    }


    /**
     * Set and hold frame coordinate variables
     */
    public static class FrameCoordinates
    {
        /**
         * Frame count and frame size are fixed at construction; the public result arrays stay null
         * until getAbsCoordinates runs.
         */
        final int nFrames;
        final int nPixelsX;
        final int nPixelsY;
        public int nFramesX;
        public int nFramesY;
        /**
         * After getAbsCoordinates these refer to the very arrays the caller passed in.
         */
        public int[] frameNo;
        public int[] frameNoX;
        public int[] frameNoY;
        public double[] absX;
        public double[] absY;
        public double[] x;
        public double[] y;

        public FrameCoordinates(int nFrames, int nPixelsX, int nPixelsY)
        {
            this.nFrames = nFrames;
            this.nPixelsX = nPixelsX;
            this.nPixelsY = nPixelsY;

            // Grid side is the integer square root, e.g. 9 frames give 3 per side and 10 frames
            // also give 3, so frame 10 lands in a fourth row at column 1.
            nFramesX = (int)Math.sqrt(nFrames);
            nFramesY = nFramesX;
        }


        /**
         * Calculates frame grid positions and absolute coordinates in the whole FOV
         *
         * @param x x coordinate of trackspots in px in single frame
         * @param y y coordinate of trackspots in px in single frame
         * @param frameNo frame numbers
         */
        public void getAbsCoordinates(double[] x, double[] y, int[] frameNo)
        {
            this.x = x;
            this.y = y;
            this.frameNo = frameNo;

            frameNoX = new int[frameNo.length];
            frameNoY = new int[frameNo.length];
            absX = new double[frameNo.length];
            absY = new double[frameNo.length];

            // At most one frame per side, which also covers 2 or 3 frames since their integer
            // square root is 1: every track is placed in frame (1, 1) and absolute equals local
            // coordinates.
            if (nFramesX <= 1 && nFramesY <= 1) // single frame
                for(int i = 0; i < frameNo.length; i++)
                {
                    frameNoY[i] = 1;
                    frameNoX[i] = 1;
                    absX[i] = x[i];
                    absY[i] = y[i];
                }

            else // frames arranged in a square grid
                for(int i = 0; i < frameNo.length; i++)
                {
                    // Frames are numbered row by row from 1; e.g. with 3 per side, frame 5 gives
                    // row ceil(5/3) = 2 and column 5 - 3 = 2, and local x 100 in 512-px frames
                    // becomes absolute x 512 + 100 = 612.
                    frameNoY[i] = (int)Math.ceil((double) frameNo[i] / nFramesX);
                    frameNoX[i] = frameNo[i] - (frameNoY[i] - 1) * nFramesX;
                    absX[i] = nPixelsX * (frameNoX[i] - 1) + x[i];
                    absY[i] = nPixelsY * (frameNoY[i] - 1) + y[i];
                }
        }
    }


   /**
    * Calculates and returns nominal z coordinates of trackspots in um
    * from slice no (z direction), approximate x and y coordinate in um,
    * using a copy of the options without refraction.
    *
    * @param slice_no Slice nos (z coordinate)
    * @param x_um x coordinates (approximately) in um
    * @param y_um y coordinates (approximately)  in um
    * @param options Options variable
    * @return z coordinate in um
    */
    private double [] getNominalZ_um(double[] slice_no, double [] x_um, double [] y_um, FNTDoptions options)
    {
    // generate copy of options that has no refraction (n1=n2=NA=1)
        FNTDoptions noRefractionOptions = new FNTDoptions(options);
        // The copied options get numerical aperture and both refractive indices set to 1 before
        // the same depth routine is called, so the depths come out without refraction.
        noRefractionOptions.sampleOptions.opticalParam_NumAp = 1;
        noRefractionOptions.sampleOptions.opticalParam_n1 = 1;
        noRefractionOptions.sampleOptions.opticalParam_n2 = 1;

        return ActualDepthFinder.getActualDepths_um(slice_no, x_um, y_um, noRefractionOptions);
    }


   /**
    * Calculates and returns actual z coordinates of trackspots in um from slice no. (z direction).
    *
    * @param slice_no Slice nos (z coordinate)
    * @param x_um x coordinates in um
    * @param y_um y coordinates in um
    * @param options Options variable
    * @return z coordinate in um
    */
    private double [] getActualZ_um(double[] slice_no, double [] x_um, double [] y_um, FNTDoptions options)
    {
        // Uses the configured optics as given, so refraction is included.
        return ActualDepthFinder.getActualDepths_um(slice_no, x_um, y_um, options);

    }


   /**
    * Calculates azimuth angle in degrees from linear regression slopes along x and y axis
    *
    * @param xzSlope Slopes of x(z)
    * @param yzSlope Slopes of y(z)
    * @return Azimuth angles in degrees
    */
    private double[] getAzimuth_deg(double[] xzSlope, double[] yzSlope)
    {
        // 180/π converts radians to degrees; the float literal 180.0f is widened to double.
        final double FACTOR = 180.0f/Math.PI;
        // Azimuth is atan2(yzSlope, xzSlope), e.g. slopes (1, 1) give 45° and (-1, 0) give 180°;
        // both slopes zero gives 0 explicitly. The array is sized by getNTracks, so both inputs
        // need at least that many entries.
        double[] phi_deg= new double [getNTracks()];

        for (int i = 0; i < phi_deg.length; i++)
            if (xzSlope[i] == 0 && yzSlope[i] == 0)
                phi_deg[i] = 0;

            else
                phi_deg[i]= FACTOR*Math.atan2(yzSlope[i], xzSlope[i]);

        return phi_deg;
    }


   /**
    * Calculates polar angle in degrees from linear regression slopes along x and y axis
    *
    * @param xzSlope Slopes of x(z)
    * @param yzSlope Slopes of y(z)
    * @return Polar angles in degrees
    */
    private double[] getPolar_deg(double[] xzSlope, double[] yzSlope)
    {
        final double FACTOR = 180.0f/Math.PI;
        double[] theta_deg= new double [getNTracks()];

        for (int i=0; i<theta_deg.length;i++)
        {
            // Equals the angle whose tangent is the lateral slope magnitude r = sqrt(xz² + yz²),
            // computed as 90° − atan(1/r): r = 1 gives 45°, and r = 0 makes 1/r infinite, so atan
            // gives 90° and theta 0°.
            theta_deg[i]= 90 - FACTOR*Math.atan(1f/Math.sqrt(xzSlope[i]*xzSlope[i] + yzSlope[i]*yzSlope[i]));
        }

        return theta_deg;
    }


   /**
    * Calculates number of slices from start and end slice
    *
    * @return Number of slices for each track
    */
    private double[] getNSlices()
    {
        // Slice count from the slice numbers themselves, e.g. start 3 and end 6 give 4.
        double[] nSlices= new double [getNTracks()];

        ArrayCalc.subArrays(properties[SLICE_END], properties[SLICE_START], nSlices);
        ArrayCalc.addToArray(nSlices,1.0,nSlices);

        return nSlices;
    }


   /**
    * Calculates mean x pixel value from start and end coordinates
    *
    * @return Mean x value in pixels
    */
    private double[] getXMean()
    {
        // Per-track average of start and end x pixels, e.g. 100 and 110 give 105.
        double[] xMean= new double[getNTracks()];

        ArrayCalc.avgArray(properties[X_START_PX], properties[X_END_PX], xMean);

        return xMean;
    }


   /**
    * Calculates mean y pixel value from start and end coordinates
    *
    * @return Mean y value in pixels
    */
    private double[] getYMean()
    {
        double[] yMean= new double[getNTracks()];

        // Per-track average of start and end y pixels, as in getXMean.
        ArrayCalc.avgArray(properties[Y_START_PX], properties[Y_END_PX], yMean);

        return yMean;
    }


   /**
    * Get the relative standard deviation of intensity of spots (SD/Mean)
    */
    private double[] getRelSdIntensity()
    {
        double[] relSdIntensity= new double[getNTracks()];

        // SD divided by mean per track, e.g. SD 50 and mean 500 give 0.1.
        ArrayCalc.divArrays(properties[SD_INT], properties[MEAN_INT], relSdIntensity);

        return relSdIntensity;
    }


   /**
    * Get the relative standard deviation of widths of spots (SD/Mean)
    */
    private double[] getRelSdWidth()
    {
        double[] relSdWidth= new double[getNTracks()];

        // Width SD divided by mean width per track, e.g. SD 0.2 and mean 2.0 give 0.1.
        ArrayCalc.divArrays(properties[SD_WIDTH], properties[MEAN_WIDTH], relSdWidth);

        return relSdWidth;
    }

    /**
     * Populates and returns the results table
     *
     * @return ResultsTable
     */
    public ResultsTable getResultsTable()
    {
        ResultsTable rt = new ResultsTable();

        // An unallocated properties array yields an empty table.
        if (properties != null)
        {
            for (int i = 0; i < properties[0].length; i++)
            {
                // One table row per track, with each column added under its COLUMN_NAMES name.
                rt.incrementCounter();

                for (int j = 0; j < properties.length; j++)
                    switch (j)
                    {
                        case TrackResults.VALID_TRACK:
                            String[] noYes = {"No", "Yes"};
                            // VALID_TRACK appears as text: 0 maps to "No" and 1 to "Yes".
                            rt.addValue(getColumnName(j), noYes[(int) properties[j][i]]);
                            break;

                        default:
                            rt.addValue(getColumnName(j), properties[j][i]);
                    }
            }
        }

        return rt;
    }
}
