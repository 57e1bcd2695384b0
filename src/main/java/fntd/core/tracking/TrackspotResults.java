package fntd.core.tracking;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.ArrayIndexing;

import fntd.core.options.FNTDoptions;
import fntd.core.options.ProcessingOptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;
import ij.measure.ResultsTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * This class stores the results obtained in the trackspot microscopy method.
 * It achieves this by storing all properties for the trackspots for each processed image (original, processed, and background).
 * Besides the properties as found in the original, processed, and background image a number of derived properties are stored:
 *	X_C:  x-position of the trackspot center
 *	Y_C:  y-position of the trackspot center 
 *	AMPLITUDE:  amplitude as chosen by the amplitude method and the background correction
 * 	AMPLITUDE_TOTAL: amplitude including the background.
 *	AMPLITUDE_METHOD: just the numeric code of the amplitude method selected in the processing options.
 * 	BACKGROUND: value of the background as selected in the correction options
 *	WIDTH: the width of the trackspot (in pixel!), combined from the x and y widths according to the chosen width method.
 *	SPH_ABBERATION_CORR_FACTOR: factor of the spherical aberration correction
 *	SPH_ABBERATION_LOWER_LIMIT: value of the lower bound for the spherical aberration correction
 *	SPH_ABBERATION_UPPER_LIMIT: value of the upper bound for the spherical aberration correction
 */
 
public class TrackspotResults implements Serializable {

	public static final int 		IMAGE_IMG = 0;
	public static final int 		IMAGE_NIMG = 1;
	public static final int 		IMAGE_BIMG = 2;
	public static final int 		NO_IMAGES = 3;

	public static final String[]	IMAGE_COLUMN_SUFFIX = new String[] {"total", "net", "bkg"};

	public static final int 		NCOLS_OFFSET_IMG =  21;
	public static final int 		NCOLS_OFFSET_NIMG = 38;
	public static final int 		NCOLS_OFFSET_BIMG = 55;
	public static final int 		NCOLS_OFFSET_DERIVED = 72;

	public static final int 		CHANNEL_NO =			0;
	public static final int 		FRAME_NO =				1;
	public static final int 		SLICE_NO =				2;
	public static final int 		TRACK_NO =				3;
	public static final int 		TRACKSPOT_NO =			4;
	public static final int 		BELOW_DIST = 			5;
	public static final int 		FILTERED_TRACKSPOT = 	6;
	public static final int 		FILTERED_TRACK = 		7;
	public static final int 		VALID_TRACK = 			8;

	public static final int 		X = 					9;
	public static final int 		Y = 					10;
	public static final int 		AREA = 					11;
	public static final int 		M0 = 					12;	
	public static final int 		M2 = 					13;
	public static final int 		NP = 					14;
	public static final int 		N_PIXELS_X = 			15;
	public static final int 		N_PIXELS_Y = 			16;
	public static final int 		N_CHANNELS = 			17;
	public static final int 		N_FRAMES = 				18;
	public static final int 		N_SLICES = 				19;
	public static final int 		FIRST_SLICE_NO = 		20;
	
	public static final int 		X_C =  					NCOLS_OFFSET_DERIVED;
	public static final int 		Y_C =  					X_C+1;		
	public static final int 		AMPLITUDE = 			X_C+2;
	public static final int 		AMPLITUDE_TOTAL = 		X_C+3;
	public static final int 		AMPLITUDE_METHOD = 		X_C+4;
	public static final int 		BACKGROUND = 			X_C+5;
	public static final int 		WIDTH = 				X_C+6;
	public static final int 		SPH_ABBERATION_CORR_FACTOR = X_C+7;
	public static final int 		SPH_ABBERATION_LOWER_LIMIT =X_C+8;
	public static final int 		SPH_ABBERATION_UPPER_LIMIT =X_C+9;
	
	public static final int 		NCOLS_DERIVED = 		10;
	public static final int 		NCOLS = 				NCOLS_OFFSET_DERIVED + NCOLS_DERIVED;
	public static final String[] 	DERIVED_COLUMN_NAMES = { "x.center.px", "y.center.px", "amplitude", "amplitude.total", "amplitude.method", "background", "width", "sph.abb.corr.factor", "lower.limit.sph.abb.corr", "upper.limit.sph.abb.corr"};

	double[][] 	properties = null;

	/**
	 * Construct a TrackspotResults object to store the properties assigned to the trackspots in the three images.
	 * If these images are not all instantiated, e.g. when you only get properties that are not related to images in FNTDtrackSpot, 
	 * a TrackspotResults object is instantiated with the limited properties in the columns.
	 * @param ft the FNTDtrackSpots object containing the distances between and properties of localized trackspots.
	 * @param fo the FNTD options.
	 * @param img the original image.
	 * @param nimg the corrected image corrected for uneven background.
	 * @param bimg the background image.
	 */
	public TrackspotResults(FNTDtrackSpots ft, FNTDoptions fo, ImagePlus img, ImagePlus nimg, ImagePlus bimg) throws InterruptedException{
		
			boolean generalPropertiesOnly =  img==null && nimg==null && bimg ==null;
			boolean doGaussFits = fo.processingOptions.amplitudeMethod.startsWith("Gauss");
		
			double[][][] trackSpotProperties = new double[NO_IMAGES][][];
		
			FNTDoutput.startMessage("Computing trackspot properties...");
			if(!generalPropertiesOnly) FNTDoutput.message("\n...for original image",0);
			else FNTDoutput.message("\n...non image-related properties only",0);
			trackSpotProperties[IMAGE_IMG] = ft.getProperties( fo, img, doGaussFits, true);
			if(!generalPropertiesOnly){
			FNTDoutput.message("\n\n...for processed image",0);
			trackSpotProperties[IMAGE_NIMG] = ft.getProperties( fo, nimg, doGaussFits, false);
			FNTDoutput.message("\n\n...for background image",0);
			trackSpotProperties[IMAGE_BIMG] = ft.getProperties( fo, bimg, false, false);
			FNTDoutput.finishMessage(false);
			}
		
		
		properties = 	new double[NCOLS][trackSpotProperties[0][0].length];
			
			
		copyImageProperties(trackSpotProperties, generalPropertiesOnly);
			
		if(generalPropertiesOnly) return;

		computeDerivedProperties( fo, trackSpotProperties );
		
	}



	/**
	 * Construct a TrackspotResults object, either as a copy of org or containing only the properties of the trackspots that are not filtered.
	 * When filtering, a trackspot is kept if its track is marked valid in the VALID_TRACK column and it is not marked in the FILTERED_TRACKSPOT column.
	 * For Gaussian fit amplitude methods, trackspots with an AMPLITUDE of -1 are removed as well.
	 * @param org the TrackSpotResults object to filter.
	 * @param filter whether to filter the trackspots or to copy all of them.
	 */
	public TrackspotResults(TrackspotResults org, boolean filter) {
		if(filter){
			boolean[] validTrackIdx = ArrayCasting.arrayCastToBool(org.properties[VALID_TRACK]);
			boolean[] filteredTrackSpots = new boolean[org.getNTrackSpots()];
			double[] filteredTrackspot = org.properties[FILTERED_TRACKSPOT];
			for(int i=0; i<filteredTrackSpots.length; i++)
				filteredTrackSpots[i] = (int)filteredTrackspot[i]==FNTDtrackSpot.FILTERED_TRACKSPOT_NO;
			ArrayCalc.andArrays(validTrackIdx, filteredTrackSpots, validTrackIdx);
			
			if(org.getColumn(AMPLITUDE_METHOD)[0]==2.0 || org.getColumn(AMPLITUDE_METHOD)[0]==3.0){
			
				boolean[] validGaussFit = new boolean[org.getNTrackSpots()];
				for(int i=0; i<validGaussFit.length; i++)
					validGaussFit[i] = org.properties[AMPLITUDE][i]!=FNTDtrackSpots.GAUSS_FIT_FAILED;
				ArrayCalc.andArrays(validTrackIdx, validGaussFit, validTrackIdx);
			}
			
			properties = ArrayIndexing.get2DSubArray(org.properties, validTrackIdx);
		
		}
		else{
			properties = 	new double[org.properties.length][org.properties[0].length];
			ArrayCalc.copy2DArray(org.properties, properties);
		}	
	}

	
	public TrackspotResults(String filename, FNTDoptions options){
		//File to open
		File file= new File(filename);
		List<List<String>> rows = new ArrayList<>();

		try{
			Scanner inputStream= new Scanner(file);
			
			while(inputStream.hasNext()){
				String row= inputStream.nextLine();
				String[] values= row.split(",");
				rows.add(Arrays.asList(values));
			}
			inputStream.close();
		}
		catch(FileNotFoundException e){
			FNTDoutput.error("File not found: "+ filename);
		}
		
		int nRows = rows.size()-1;
		int nCols = rows.get(0).size();

		if(nRows==0||nRows==1||nCols != NCOLS)
			FNTDoutput.error(filename + " is not a valid trackspots result file!");

		this.properties = new double[nCols][nRows];
		List<String> row;
		for(int i=0; i<nRows; i++){
			row =  rows.get(i+1);
			for(int j=0; j<nCols; j++){
				this.properties[j][i] = Double.parseDouble( row.get(j));
			}
		}
		
		double[][][] trackSpotProperties = this.copyBackImageProperties();
		
		computeDerivedProperties( options, trackSpotProperties );
		
	}

	private void copyImageProperties(double[][][] trackSpotProperties, boolean generalPropertiesOnly){
	
			//the image-related columns of the trackspot properties start at column 21
			ArrayCalc.copy2DArrayByColumn( trackSpotProperties[IMAGE_IMG], 0, FNTDtrackSpots.NCOLS_GENERAL, properties, 0);			
			
			if(generalPropertiesOnly) return;
	
			ArrayCalc.copy2DArrayByColumn( trackSpotProperties[IMAGE_IMG], FNTDtrackSpots.NCOLS_GENERAL, FNTDtrackSpots.NCOLS_TOTAL, properties, NCOLS_OFFSET_IMG);
			ArrayCalc.copy2DArrayByColumn( trackSpotProperties[IMAGE_NIMG], FNTDtrackSpots.NCOLS_GENERAL, FNTDtrackSpots.NCOLS_TOTAL, properties, NCOLS_OFFSET_NIMG);
			ArrayCalc.copy2DArrayByColumn( trackSpotProperties[IMAGE_BIMG], FNTDtrackSpots.NCOLS_GENERAL, FNTDtrackSpots.NCOLS_TOTAL, properties, NCOLS_OFFSET_BIMG);
	}


	private double[][][] copyBackImageProperties(){
	
			double[][][] trackSpotProperties= new double[NO_IMAGES][FNTDtrackSpots.NCOLS_TOTAL][this.properties[0].length];		

			//add the general columns to each image
			ArrayCalc.copy2DArrayByColumn( properties, 0, FNTDtrackSpots.NCOLS_GENERAL, trackSpotProperties[IMAGE_IMG], 0);			
			ArrayCalc.copy2DArrayByColumn( properties, 0, FNTDtrackSpots.NCOLS_GENERAL, trackSpotProperties[IMAGE_NIMG], 0);			
			ArrayCalc.copy2DArrayByColumn( properties, 0, FNTDtrackSpots.NCOLS_GENERAL, trackSpotProperties[IMAGE_BIMG], 0);
					
			//add the last columns for the three images
			ArrayCalc.copy2DArrayByColumn( properties, NCOLS_OFFSET_IMG, NCOLS_OFFSET_NIMG, trackSpotProperties[IMAGE_IMG], FNTDtrackSpots.NCOLS_GENERAL);
			ArrayCalc.copy2DArrayByColumn( properties, NCOLS_OFFSET_NIMG, NCOLS_OFFSET_BIMG, trackSpotProperties[IMAGE_NIMG], FNTDtrackSpots.NCOLS_GENERAL);
			ArrayCalc.copy2DArrayByColumn( properties, NCOLS_OFFSET_BIMG, NCOLS_OFFSET_DERIVED, trackSpotProperties[IMAGE_BIMG], FNTDtrackSpots.NCOLS_GENERAL);

			return trackSpotProperties;
	}


	private void computeDerivedProperties( FNTDoptions fo, double[][][] trackSpotProperties){
	
			//depends on image and correction chosen
			double[] wx = new double[trackSpotProperties[0][0].length];
			double[] wy = new double[trackSpotProperties[0][0].length];

			//amplitude depends on image and amplitude method chosen
			switch(fo.correctionOptions.correctionBackground.toLowerCase()){
		
			case "none":
			//depends on amplitude method chosen
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
				case "maximum":	//just take max amplitude
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.MAX], properties[AMPLITUDE_TOTAL]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.X0], properties[X_C]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.Y0], properties[Y_C]);
					break;
				case "sum":	//just take total sum
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.SUM], properties[AMPLITUDE_TOTAL]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.X0], properties[X_C]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.Y0], properties[Y_C]);
					break;
				case "gauss.amplitude":	//gaussian amplitude + gaussian background amplitude
					ArrayCalc.addArrays(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], properties[AMPLITUDE_TOTAL]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
					break;	
				case "gauss.volume":	//gaussian volume + gaussian background volume
					ArrayCalc.addArrays(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[AMPLITUDE_TOTAL]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
					break;	
				default: FNTDoutput.error("Please choose correct amplitude method.");break;
				}
					ArrayCalc.copyArray(properties[AMPLITUDE_TOTAL], properties[AMPLITUDE]);
					Arrays.fill(properties[BACKGROUND], 0);
						
					//compute width - x
					//depends on image  and amplitude method chosen	
					switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
						case "maximum":
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WX], wx);
							break;
						case "sum":
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WX], wx);
							break;
						case "gauss.amplitude":
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WX], wx);
							break;	
						case "gauss.volume":
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WX], wx);
							break;	
						default:  break;
						}
			
					//compute width - y
					//depends on image  and amplitude method chosen	
					switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
						case "maximum":
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WY], wy);
							break;
						case "sum":
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WY], wy);
							break;
						case "gauss.amplitude":
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WY], wy);
							break;	
						case "gauss.volume":
							ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WY], wy);
							break;	
						default:  break;
						}
		
			break;
		
			case "mosaic":	
				//depends on amplitude method chosen
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
				case "maximum":	//just take max amplitude
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.MAX], properties[AMPLITUDE_TOTAL]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.X0], properties[X_C]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.Y0], properties[Y_C]);
					break;
				case "sum":	//just take total sum
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.SUM], properties[AMPLITUDE_TOTAL]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.X0], properties[X_C]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.Y0], properties[Y_C]);
					break;
				case "gauss.amplitude":	//gaussian amplitude + gaussian background amplitude
					ArrayCalc.addArrays(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_OFFSET], properties[AMPLITUDE_TOTAL]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
					break;	
				case "gauss.volume":	//gaussian volume + gaussian background volume
					ArrayCalc.addArrays(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[AMPLITUDE_TOTAL]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
					break;	
				default: FNTDoutput.error("Please choose correct amplitude method.");  break;
				}

			//depends on amplitude method chosen
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
			case "maximum":	//just take max amplitude
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.MAX], properties[AMPLITUDE]);
				break;
			case "sum":	//just take total sum
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.SUM], properties[AMPLITUDE]);
				break;
			case "gauss.amplitude":	//gaussian amplitude
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_AMP], properties[AMPLITUDE]);
				break;	
			case "gauss.volume":	//gaussian volume
				ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOL], properties[AMPLITUDE]);
				break;	
			default: FNTDoutput.error("Please choose correct amplitude method.");  break;
			}
				
			//depends on amplitude method chosen
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
				case "maximum":	//just take max amplitude
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_BIMG][FNTDtrackSpots.MAX], properties[BACKGROUND]);
					break;
				case "sum":	//just take total sum
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_BIMG][FNTDtrackSpots.SUM], properties[BACKGROUND]);
					break;
				case "gauss.amplitude":	//gaussian background amplitude
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_OFFSET],properties[BACKGROUND]);
					break;	
				case "gauss.volume":	//gaussian background volume
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOLOFF],properties[BACKGROUND]);
					break;	
				default: FNTDoutput.error("Please choose correct amplitude method."); break;
				}
			
			//compute width - x
			//depends on image  and amplitude method chosen	
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
				case "maximum":
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WX], wx);
					break;
				case "sum":
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WX], wx);
					break;
				case "gauss.amplitude":
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
					break;	
				case "gauss.volume":
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
					break;	
				default:  break;
				}
	
			//compute width - y
			//depends on image  and amplitude method chosen	
			switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
				case "maximum":
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WY], wy);
					break;
				case "sum":
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WY], wy);
					break;
				case "gauss.amplitude":
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
					break;	
				case "gauss.volume":
					ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
					break;	
				default:  break;
				}
		
			break;
		
			//gaussian background correction only works with the gaussian amplitude methods
			case "gauss":	
				//depends on amplitude method chosen
				switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
					case "gauss.amplitude":	//gaussian amplitude + gaussian background amplitude
						ArrayCalc.addArrays(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], properties[AMPLITUDE_TOTAL]);
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
						break;	
					case "gauss.volume":	//gaussian volume + gaussian background volume
						ArrayCalc.addArrays(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[AMPLITUDE_TOTAL]);
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], properties[X_C]);
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], properties[Y_C]);
						break;
					case "maximum":
					case "sum":
					default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");  break;
					}
				
				//depends on amplitude method chosen
				switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
					case "gauss.amplitude":	//gaussian amplitude
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], properties[AMPLITUDE]);
						break;
					case "gauss.volume":	//gaussian volume
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], properties[AMPLITUDE]);
						break;
					case "maximum":
					case "sum":
					default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");  break;
					}	
				//depends on amplitude method chosen
				switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
					case "gauss.amplitude":	//gaussian background amplitude
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], properties[BACKGROUND]);
						break;
					case "gauss.volume":	//gaussian background volume
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], properties[BACKGROUND]);
						break;
					case "maximum":
					case "sum":
					default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");  break;
					}

				//compute width - x
				//depends on image  and amplitude method chosen	
				switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
					case "gauss.amplitude":
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WX], wx);
						break;	
					case "gauss.volume":
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WX], wx);
						break;	
					case "maximum":
					case "sum":
					default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");  break;
					}
			
				//compute width - y
				//depends on image  and amplitude method chosen	
				switch(fo.processingOptions.amplitudeMethod.toLowerCase()){
					case "gauss.amplitude":
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WY], wy);
						break;	
					case "gauss.volume":
						ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WY], wy);
						break;	
					case "maximum":
					case "sum":
					default: FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");  break;
					}
		
			break;
		
			default:  FNTDoutput.error("Please choose correct background method.");  break;
		
		}
		
			//widths depend on width method chosen in processingOptions
			switch(fo.processingOptions.widthMethod.toLowerCase()){
				case "average": ArrayCalc.avgArray(wx, wy, properties[WIDTH]);break;
				case "x":	ArrayCalc.copyArray(wx, properties[WIDTH]);break;
			
				case "y": 		ArrayCalc.copyArray(wy, properties[WIDTH]);break;
				case "min": 	ArrayCalc.minArray(wx, wy, properties[WIDTH]);break;
				default:  FNTDoutput.error("Please choose correct width method.");break;
			}
					
			Arrays.fill(properties[AMPLITUDE_METHOD], ProcessingOptions.getAmplitudeMethodID(fo.processingOptions.amplitudeMethod));
			
			Arrays.fill(properties[SPH_ABBERATION_CORR_FACTOR], 1);
			Arrays.fill(properties[SPH_ABBERATION_LOWER_LIMIT], 0);
			Arrays.fill(properties[SPH_ABBERATION_UPPER_LIMIT], 0);
	
	}




    /**
     * Return the names of all different quantities for each detected trackspot.
     * @return String[NCOLS] with all column names.
     */
    public static String[] getColumnNames(){
        String[] colNames = new String[NCOLS];
        for(int i=0;i<NCOLS; i++)
        	colNames[i] = getColumnName(i);
        
    	return colNames;	
    }


    /**
     * Returns the column name for column colIndex.
     * @param colIndex the index of the required column.
     * @return String with column name.
     */
    public static String getColumnName(int colIndex){
    	if(colIndex<0||colIndex>=NCOLS)			return "";
    	else
    	if(colIndex<NCOLS_OFFSET_IMG)			return FNTDtrackSpots.COLUMN_NAMES[colIndex];
    	else
    	if(colIndex>=NCOLS_OFFSET_IMG && colIndex<NCOLS_OFFSET_NIMG)			return FNTDtrackSpots.COLUMN_NAMES[(colIndex-NCOLS_OFFSET_IMG)+FNTDtrackSpots.NCOLS_GENERAL] + "." + 	IMAGE_COLUMN_SUFFIX[IMAGE_IMG];
    	else
    	if(colIndex>=NCOLS_OFFSET_NIMG && colIndex<NCOLS_OFFSET_BIMG)		return FNTDtrackSpots.COLUMN_NAMES[(colIndex-NCOLS_OFFSET_NIMG)+FNTDtrackSpots.NCOLS_GENERAL] + "." + 	IMAGE_COLUMN_SUFFIX[IMAGE_NIMG];
    	else
    	if(colIndex>=NCOLS_OFFSET_BIMG && colIndex<NCOLS_OFFSET_DERIVED)	return FNTDtrackSpots.COLUMN_NAMES[(colIndex-NCOLS_OFFSET_BIMG)+FNTDtrackSpots.NCOLS_GENERAL] + "." +		IMAGE_COLUMN_SUFFIX[IMAGE_BIMG];
    	else
    	if(colIndex>=NCOLS_OFFSET_DERIVED)	return DERIVED_COLUMN_NAMES[colIndex-NCOLS_OFFSET_DERIVED];
    		
    	return "";
}



	/**
	 * Saves the trackspot microscopy results to file.
	 * @param filename the name of the file to write the serialized properties matrix to.
	 * @throws IOException
	 */
	public void saveToFile(String filename) throws IOException{
		FileOutputStream fos= new FileOutputStream(filename);
		ObjectOutputStream oos= new ObjectOutputStream(fos);		
		oos.writeObject(this.properties);
		oos.close();
	}


	/**
	 * Saves the results as a .csv file, with column names
	 * @param filename the name of the .csv file.
	 * @throws IOException
	 */
	public void saveToCSV(String filename)  throws IOException{
		BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
		StringBuilder builder = new StringBuilder();
		
		String[] columnNames = getColumnNames();
		
		String colRow = "";
		for(int i=0; i<columnNames.length-1;i++){
			colRow += columnNames[i]+ ", ";
		}
		colRow += columnNames[columnNames.length-1] + "\n";
		builder.append(colRow);
		writer.write(builder.toString());
		
		for(int j=0; j<this.properties[0].length; j++){
			builder = new StringBuilder();
			for(int i=0; i<this.properties.length; i++){
				builder.append(properties[i][j]).append(" ");
				if(i<properties.length-1)
					builder.append(", ");
			}
			builder.append("\n");
			writer.write(builder.toString());
		}
		
		writer.close();
	}


	/** gets number of trackspots detected for a channel and frame (both start from 0).
	 * 
	 * @param channelIdx the channel index.
	 * @param frameIdx the FNTD image frame index (cannot be calculated from slice no!).
	 * */
	public int getNTrackSpots(int channelIdx, int frameIdx){
			return getColumnForChannelFrame(CHANNEL_NO, channelIdx, frameIdx).length;
	}
	


	public int getNTrackSpots(){
		return properties[0].length;
	}
	
	

	public int getNTracks(){
		//sum the number of tracks over all channels and frames
		int nTracks = 0;
		for(int i=0; i<this.getNChannels(); i++)
			for(int j=0; j<this.getNFrames(); j++)
				nTracks += getNTracks(i,j);
		
		return nTracks;
	}


    /**
     * Get the number of tracks in the image at frameIdx
     * @param channelIdx the channelNo 
     * @param frameIdx the frame number.
     * @return the number of tracks at frameIdx.
     */
	public int getNTracks(int channelIdx, int frameIdx){
		return getUniqueTrackNos(channelIdx, frameIdx).length;
	}


    /**
     * Gets the trackNo column for certain channel and frame.
     * @param channelIdx the channel number.
     * @param frameIdx the frame number.
     * @return int[] trackNos
     */
	private int[] getTrackNos(int channelIdx, int frameIdx){
		return ArrayCasting.arrayCastToInt(getColumnForChannelFrame(TRACK_NO, channelIdx, frameIdx));
	}

	
	public int[] getUniqueTrackNos(int channelIdx, int frameIdx){
		int[] trackNoColumn = getTrackNos(channelIdx, frameIdx);

		ArrayList<Integer> trackNosVector= new ArrayList<Integer>();
		for(int i=0;i<trackNoColumn.length; i++){
			int trackNo = trackNoColumn[i];
			if(!trackNosVector.contains(trackNo)&&trackNo!=0)
				trackNosVector.add(trackNo);
		}		
		int[] trackNos = new int[trackNosVector.size()];
		for(int i=0; i<trackNos.length; i++)	trackNos[i] = trackNosVector.get(i);		
		return trackNos;
	}	

	
    /**
     * Gets the 2D properties matrix containing the column values for several trackspot properties.
     * @return double[][] The properties matrix.
     */
	public double[][] getProperties(){
		return this.properties;
	}



	/**
	 * Returns a properties matrix for a single track at frame frameIdx. The properties matrix contains all columns 
	 * for each found trackspot associated with the found track.
	 * @param channelIdx the channel number.
	 * @param frameIdx the frame number.
	 * @param trackNo the track number.
	 * @return double[][] the properties matrix.
	 */
	public double[][] getResultsForTrackNo(int channelIdx, int frameIdx, int trackNo){
		int[] indices = ArrayIndexing.get3Indices(channelIdx+1.0, properties[CHANNEL_NO], true, frameIdx+1.0, properties[FRAME_NO], true, trackNo, properties[TRACK_NO], true);
		return ArrayIndexing.get2DSubArray(properties, indices);
	}
	
	


	public int getNPixelsX(){	return (int)properties[N_PIXELS_X][0]; 			}
	
		
	public int getNPixelsY(){	return (int)properties[N_PIXELS_Y][0]; 			}


	public int getNChannels(){	return (int)properties[N_CHANNELS][0]; 			}

	
	public int getNFrames(){	return (int)properties[N_FRAMES][0]; 			}

	
	public int getNSlices(){	return (int)properties[N_SLICES][0]; 			}

	public int getFirstSliceNo(){	return (int)properties[FIRST_SLICE_NO][0]; 	}
	
	
	public double[] getColumnForChannelFrameSlice(int colIndex, int channelIdx, int frameIdx, int sliceIdx){
		int[] indices = ArrayIndexing.get3Indices(channelIdx+1, properties[CHANNEL_NO], true, frameIdx+1, properties[FRAME_NO], true, sliceIdx+1, properties[SLICE_NO], true);
		return ArrayIndexing.getSubArray(properties[colIndex], indices);
	}


	public double[] getColumnForChannelFrame(int colIndex, int channelIdx, int frameIdx){
		int[] indices = ArrayIndexing.get2Indices(channelIdx+1, properties[CHANNEL_NO], true, frameIdx+1, properties[FRAME_NO], true);
		return ArrayIndexing.getSubArray(properties[colIndex], indices);
	}

	
	public double[] getColumnForSlice(int colIndex, int sliceIdx){

		int[] indices = ArrayIndexing.getIndices(sliceIdx+1, properties[SLICE_NO], true);
		return ArrayIndexing.getSubArray(properties[colIndex], indices);
	}

	
	public double[] getColumn(int colIndex){	return properties[colIndex]; }
	
	
	public boolean setColumn(int colIndex, double[] values){
		if(values.length != properties[colIndex].length) return false;
		System.arraycopy(values, 0, properties[colIndex], 0, values.length);
		return true;
	}

	
	public boolean setColumn(int colIndex, double value){
		Arrays.fill(properties[colIndex], value);
		return true;
	}


	public void setColumnForSlice(int colIndex, int sliceIdx, double[] values){
		int[] indices = ArrayIndexing.getIndices(sliceIdx+1, properties[SLICE_NO], true);
		ArrayIndexing.setSubColumn(properties, colIndex, indices, values);
	}
	


	public ResultsTable getResultsTable(){
		ResultsTable rt = new ResultsTable();
		
		for(int i=0; i<properties[0].length; i++){
			rt.incrementCounter();
			for(int j=0; j<properties.length; j++){
				switch (j){
				case TRACK_NO: 				if(properties[j][i]==FNTDtrackSpot.NO_TRACK_ASSIGNED)	rt.addValue(getColumnName(j),"No track assigned");
											else rt.addValue(getColumnName(j),properties[j][i]);break;
				
				case BELOW_DIST: 			rt.addValue(getColumnName(j),FNTDtrackSpot.BELOW_CRITICAL_DISTANCE_LABEL[((int)properties[j][i])+1]);break;//values start at -1
				case FILTERED_TRACKSPOT:	String value;
											int iValue = (int)properties[j][i];
											switch(iValue){
												case FNTDtrackSpot.FILTERED_TRACKSPOT_NOT_SET: value = FNTDtrackSpot.FILTERED_TRACKSPOT_LABEL[0]; break;
												case FNTDtrackSpot.FILTERED_TRACKSPOT_NO: value = FNTDtrackSpot.FILTERED_TRACKSPOT_LABEL[1]; break;
												default: value = FNTDtrackSpot.FILTERED_TRACKSPOT_LABEL[2]+" "; if((iValue & FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M0)!=0) value += "["+FNTDtrackSpot.FILTERED_TRACKSPOT_REASON_LABEL[0]+"]"; if((iValue & FNTDtrackSpot.FILTERED_TRACKSPOT_YES_M2)!=0) value += "["+FNTDtrackSpot.FILTERED_TRACKSPOT_REASON_LABEL[1]+"]";
											}
											rt.addValue(getColumnName(j),value);break;
				
				case FILTERED_TRACK:		iValue = (int)properties[j][i];
											switch(iValue){
												case FNTDtrackSpot.FILTERED_TRACK_NOT_SET: 	value = FNTDtrackSpot.FILTERED_TRACK_LABEL[0];break;
												case FNTDtrackSpot.FILTERED_TRACK_NOT_APPLICABLE: 	value = FNTDtrackSpot.FILTERED_TRACK_LABEL[1];break;
												case FNTDtrackSpot.FILTERED_TRACK_NO: 	value = FNTDtrackSpot.FILTERED_TRACK_LABEL[2];break;
												default: 	value = FNTDtrackSpot.FILTERED_TRACK_LABEL[3]+" "; 
															if((iValue & FNTDtrackSpot.FILTERED_TRACK_YES_MAX_TRACKSPOTS)!=0) value += "["+FNTDtrackSpot.FILTERED_TRACK_REASON_LABEL[0]+"]";
															if((iValue & FNTDtrackSpot.FILTERED_TRACK_YES_MAX_SLICES)!=0) value += "["+FNTDtrackSpot.FILTERED_TRACK_REASON_LABEL[1]+"]";
															if((iValue & FNTDtrackSpot.FILTERED_TRACK_YES_ALL_BELOW_CRIT)!=0) value += "["+FNTDtrackSpot.FILTERED_TRACK_REASON_LABEL[2]+"]";
											}
											rt.addValue(getColumnName(j),value);break;	

											
				case VALID_TRACK: 			String[] noYes = {"No","Yes"}; 
											rt.addValue(getColumnName(j), noYes[(int) properties[j][i]]);break;
				
				
				default: 					rt.addValue(getColumnName(j),properties[j][i]);break;
				}
			}	
		}
		return rt;
	}




}
