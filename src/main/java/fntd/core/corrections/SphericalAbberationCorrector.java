/*
 * Evens out trackspot amplitudes across the slices of an image stack. Under "bartz2014" it takes
 * the mean in-range amplitude of each slice over all channels and frames and divides it by a
 * reference level. It then scales every amplitude in that slice by the inverse of the result. The
 * constructor runs the chosen correction immediately on the shared TrackspotResults, and
 * getCorrectedResults returns that same object. Every option except "none" and "bartz2014",
 * including the listed frame-wise and sample-wise names, reports an error.
 */
package fntd.core.corrections;

import Commons.WelfordAlgorithm;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackspotResults;

import java.util.ArrayList;
import java.util.Collections;

public class SphericalAbberationCorrector {
    
    TrackspotResults dfTrackspots;
    FNTDoptions fo;
    
    public SphericalAbberationCorrector(TrackspotResults dfTrackspots, FNTDoptions fo){
        this.dfTrackspots=dfTrackspots;
        this.fo=fo;
        doCorrection();
    }
    
    /**
     * Returns corrected trackspot data frame
     * @return trackspot data frame
     */
    public TrackspotResults getCorrectedResults(){
        return dfTrackspots;
    }
    
    private void doCorrection(){
        switch (fo.correctionOptions.correctionSpherAbb.toLowerCase()){
            case "none":
                break;
            case "bartz2014":
                BartzCorrector(TrackspotResults.AMPLITUDE);
                break;
            case "frame-wise tracks":
            case "frame-wise total":
            case "sample-wise tracks":
            case "sample-wise total":
            default:
                FNTDoutput.error("Chosen correction for spherical abberation not yet implemented. Exiting.");
        }
    }
    
    private void BartzCorrector(int colIndex){
        int nChannels=dfTrackspots.getNChannels();
        int nFrames=dfTrackspots.getNFrames();
        int nSlices=dfTrackspots.getNSlices();
        // A single slice gives nothing to compare, so the method returns without writing the limit
        // or factor columns.
        if (nSlices==1){
            FNTDoutput.warning("Spherical abberation enabled for single slice image - skipping!");
            return;
        }
        double[] intensities=dfTrackspots.getColumn(colIndex);
        ArrayList<Double> intensityArray=new ArrayList<>();
        for (int i=0;i<intensities.length;i++) {intensityArray.add(intensities[i]);}
        Collections.sort(intensityArray);
        double lowerPercentile=fo.correctionOptions.lowerPercentileSpherAbb;
        double upperPercentile=fo.correctionOptions.upperPercentileSpherAbb;
        // The limits come from all trackspot amplitudes in the column, at positions ceil(p*n)-1 of
        // the sorted order, clamped to the array. Only values between them, inclusive, feed the
        // slice means.
        int lowerPercentileIdx=(int) Math.max(0, Math.ceil(lowerPercentile*intensityArray.size()) - 1);
        int upperPercentileIdx=(int) Math.min(intensities.length - 1, Math.ceil(upperPercentile*intensityArray.size()) - 1);
        double lowerLimit=intensityArray.get(lowerPercentileIdx);
        double upperLimit=intensityArray.get(upperPercentileIdx);
        dfTrackspots.setColumn(TrackspotResults.SPH_ABBERATION_LOWER_LIMIT, lowerLimit);
        dfTrackspots.setColumn(TrackspotResults.SPH_ABBERATION_UPPER_LIMIT, upperLimit);
        
        double[] meanAmp=new double[nSlices];
        // Each slice mean pools all channels and frames of that slice, so a slice's factor does
        // not vary by channel or frame.
        for (int sliceIdx=0;sliceIdx<nSlices;sliceIdx++){
            // get a list of all data for this slice
            ArrayList<Double> allIntensitiesForSlice=new ArrayList<>();
            for (int channelIdx=0;channelIdx<nChannels;channelIdx++){
                for (int frameIdx=0;frameIdx<nFrames;frameIdx++){
                    double[] amplitude=dfTrackspots.getColumnForChannelFrameSlice(colIndex, channelIdx, frameIdx, sliceIdx);
                    for (double curAmp : amplitude){
                        if ((curAmp>=lowerLimit) && (curAmp<=upperLimit)){
                            allIntensitiesForSlice.add(curAmp);
                        }
                    }
                }
            }
            double[] usedIntensities=new double[allIntensitiesForSlice.size()];
            for (int i=0;i<usedIntensities.length;i++){
                usedIntensities[i]=allIntensitiesForSlice.get(i);
            }
            WelfordAlgorithm wa=new WelfordAlgorithm(usedIntensities);
            meanAmp[sliceIdx]=wa.getMean();
        }
        double refSliceMeanAmp;
        // A reference slice number of 0 uses the average of the slice means as the reference
        // level.
        if (fo.correctionOptions.referenceSliceNo==0){
            WelfordAlgorithm wa=new WelfordAlgorithm(meanAmp);
            refSliceMeanAmp=wa.getMean();
        } else {
            // Slice numbers here are 1-based and counted from the first slice of the stack, so
            // this reduces to referenceSliceNo minus the first slice number: with first slice 3
            // and reference 5, index 2 is used.
            int refSliceIdx=fo.correctionOptions.referenceSliceNo-1-(dfTrackspots.getFirstSliceNo()-1);
            refSliceMeanAmp=meanAmp[refSliceIdx];
        }
        // now divide each element of meanAmp by the refSliceMeanAmp
        for (int k=0;k<nSlices;k++){
            // After this step each entry is its slice's level relative to the reference, and the
            // reference slice itself becomes 1.
            meanAmp[k]=meanAmp[k]/refSliceMeanAmp;
        }
        // finally, correct the amplitudes of each slice
        for (int k=0;k<nSlices;k++){
            double[] amplitude=dfTrackspots.getColumnForSlice(colIndex, k);
            double[] corrFactor=new double[amplitude.length];
            for (int i=0;i<amplitude.length;i++){
                // Every amplitude in the slice, whether inside the limits or not, is scaled by the
                // same factor: a slice at 0.8 of the reference is multiplied by 1.25.
                corrFactor[i]=1.0/meanAmp[k];
                amplitude[i]=amplitude[i]*corrFactor[i];
            }
            dfTrackspots.setColumnForSlice(colIndex, k, amplitude);
            dfTrackspots.setColumnForSlice(TrackspotResults.SPH_ABBERATION_CORR_FACTOR, k, corrFactor);
        }
    }
    
    
}
