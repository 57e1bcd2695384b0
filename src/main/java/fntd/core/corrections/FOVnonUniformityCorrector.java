/*
 * Flattens the spatial intensity trend of tracks across the field of view. Over a set number of
 * cycles it fits a degree-2 two-dimensional polynomial to the mean intensities of mid-range tracks
 * against their mean X and Y pixel positions, then rescales every track so that the fitted surface
 * becomes flat. The constructor does all the work: it seeds the coefficient table, resets the FOV
 * factor column to 1 and runs the chosen option on the shared TrackResults. The getters then
 * return the corrected table and the per-cycle coefficients.
 */
package fntd.core.corrections;

import Commons.ArrayCalc;
import Commons.ArrayIndexing;
import Commons.Fitting.Polynomial2D.TwoDPolynomial;
import Commons.Fitting.Polynomial2D.TwoDPolynomialFunction;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.math3.fitting.leastsquares.LeastSquaresOptimizer;

public class FOVnonUniformityCorrector {
    
    final FNTDoptions fo;
    TrackResults dfTracks;
    /**
     * One row of fitted coefficients per cycle, 9 per row to match the start vector; a row keeps
     * its initial 1.0 values when its cycle fails to fit or never runs.
     */
    double[][] parametersFOVcorr;
    
    public FOVnonUniformityCorrector(TrackResults dfTracks, FNTDoptions fo) throws IOException {
        this.dfTracks=dfTracks;
        this.fo=fo;
        parametersFOVcorr=new double[5][9];
        for (double[] curParameters : parametersFOVcorr){
            Arrays.fill(curParameters, 1.0);
        }
        doCorrection();
    }
    
    public TrackResults getCorrectedResults(){
        return dfTracks;
    }
    
    private void doCorrection() throws IOException {
        double[] corrFactor=new double[dfTracks.getNTracks()];
        Arrays.fill(corrFactor, 0, corrFactor.length, 1.0);
        // Resetting the column to 1 first lets each cycle's cumulative product start from 1, and
        // it leaves every track with a factor of 1 under the "none" option.
        dfTracks.setColumn(corrFactor, TrackResults.FOV_CORR_FACTOR);
        switch (fo.correctionOptions.correctionFOVuniform.toLowerCase()) {
            case "bartz2014":
                Bartz2014FOVCorrection();
                break;
            case "none":
                break;
            default:
                FNTDoutput.error("Sensitivity fluctuation method chosen is not yet implemented. Exiting...");
        }
    }
    
    private void Bartz2014FOVCorrection() throws IOException {
        double[] meanX=dfTracks.getColumn(TrackResults.X_MEAN_PX);
        double[] meanY=dfTracks.getColumn(TrackResults.Y_MEAN_PX);
        int FOViterations=fo.correctionOptions.nCyclesFOVuniform;
        // Each cycle rereads MEAN_INT, so it fits the intensities already corrected by the
        // previous cycle and recomputes the percentile limits from them.
        for (int nIter=0;nIter<FOViterations;nIter++){
            double[] meanIntensities=dfTracks.getColumn(TrackResults.MEAN_INT);
            ArrayList<Double> intensityArray=new ArrayList<>();
            for (int i=0;i<meanIntensities.length;i++) {intensityArray.add(meanIntensities[i]);}
            Collections.sort(intensityArray);
            double lowerPercentile=fo.correctionOptions.lowerPercentileFOVuniform;
            double upperPercentile=fo.correctionOptions.upperPercentileFOVuniform;
            // Percentiles map to sorted positions by ceil(p*n)-1, clamped to the array: with 50
            // tracks, 0.1 gives index 4 (the 5th smallest) and 0.9 gives index 44, while 0 clamps
            // to index 0.
            int lowerPercentileIdx=(int) Math.max(0, Math.ceil(lowerPercentile*intensityArray.size()) - 1);
            int upperPercentileIdx=(int) Math.min(meanIntensities.length - 1, Math.ceil(upperPercentile*intensityArray.size()) - 1);
            double lowerLimit=intensityArray.get(lowerPercentileIdx);
            double upperLimit=intensityArray.get(upperPercentileIdx);
            Arrays.fill(dfTracks.getColumn(TrackResults.FOV_LOWER_LIMIT), lowerLimit);
            Arrays.fill(dfTracks.getColumn(TrackResults.FOV_UPPER_LIMIT), upperLimit);
            ArrayList idx=new ArrayList();
            // Only tracks whose intensity lies within the inclusive limits enter the fit, so very
            // dim or very bright tracks do not steer the surface.
            for (int i=0;i<dfTracks.getNTracks();i++){
                if ((meanIntensities[i]>=lowerLimit) && (meanIntensities[i]<=upperLimit)) {idx.add(i);}
            }
            int[] indices=new int[idx.size()];
            for (int i=0;i<idx.size();i++){
                indices[i]=(int) idx.get(i);
            }

            double[] start=new double[]{1, 1, 1, 1, 1, 1, 1, 1, 1};
            double[] optimalValues=null;
            // do the fitting with 2D polynomial of degree 2
            TwoDPolynomial tdp=new TwoDPolynomial(ArrayIndexing.getSubArray(meanX, indices),ArrayIndexing.getSubArray(meanY, indices), ArrayIndexing.getSubArray(meanIntensities, indices), 2, start, new int[]{100, 1000});
            try {
                LeastSquaresOptimizer.Optimum opt = tdp.doFit();
                optimalValues=opt.getPoint().toArray();
                parametersFOVcorr[nIter]=optimalValues;
            } catch (Exception e) {
                System.out.println(e);
                continue; // without a fit, this cycle leaves the intensities as they are
            }
            // The surface is evaluated at every track's position, not only at the fitted subset,
            // so every track receives a factor.
            TwoDPolynomialFunction tdpf=new TwoDPolynomialFunction(meanX,meanY,2);
            double[] predict=tdpf.retMVF().value(optimalValues);
            double meanPredict=ArrayCalc.getMeanValue(predict);
            double[] corrFactor=new double[predict.length];
            for (int i=0;i<predict.length;i++){
                // The factor is the mean prediction divided by the track's own prediction: a track
                // predicted at 120 where the mean is 100 gets 0.833, which pulls it to the level
                // of an average position.
                corrFactor[i]=1/(predict[i]/meanPredict);
            }
            ArrayCalc.multArrays(corrFactor, meanIntensities, meanIntensities);
            dfTracks.setColumn(meanIntensities, TrackResults.MEAN_INT);
            // update the column with all the corrections
            double[] preCorrFactor=dfTracks.getColumn(TrackResults.FOV_CORR_FACTOR);
            // The stored factor is cumulative over cycles: if one track gets 0.9 and then 1.05,
            // the column holds 0.945.
            ArrayCalc.multArrays(preCorrFactor, corrFactor, corrFactor);
            dfTracks.setColumn(corrFactor, TrackResults.FOV_CORR_FACTOR);
            FNTDoutput.message("Did FOV non-uniformity correction - cycle "+(nIter+1),1);
        }
    }

    /**
     * Return the parameters of the fit
     * @return parameters
     */
    public double[][] getParameters(){
        return parametersFOVcorr;
    }
}
