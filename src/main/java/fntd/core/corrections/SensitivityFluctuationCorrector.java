/*
 * Removes smooth intensity variation tied to each track's absolute position. It fits a degree-3
 * two-dimensional polynomial to the mean intensities of mid-range tracks against their absolute
 * mean X and Y pixel positions, then divides every track by its normalised prediction. The
 * constructor seeds the coefficient table and immediately runs the chosen option on the shared
 * TrackResults. Under "none" every track gets a factor of 1, and under "bartz2014" a set number of
 * fit-and-rescale cycles run. The getters return the table and the per-cycle coefficients
 * afterwards.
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

public class SensitivityFluctuationCorrector {
     
    final FNTDoptions fo;
    TrackResults dfTracks;
    /**
     * One row of 16 coefficients per cycle, matching the start vector of the degree-3 fit; a row
     * that no successful fit overwrites keeps 1.0.
     */
    double[][] parametersSenscorr;
    
    public SensitivityFluctuationCorrector(TrackResults dfTracks, FNTDoptions fo) throws IOException{
        this.dfTracks=dfTracks;
        this.fo=fo;
        parametersSenscorr=new double[5][16];
        for (double[] curParameters : parametersSenscorr){
            Arrays.fill(curParameters, 1.0);
        }
        doCorrection();
    }
    
    public TrackResults getCorrectedResults(){
        return dfTracks;
    }
    
    private void doCorrection() throws IOException {
        switch (fo.correctionOptions.correctionFluctuation.toLowerCase()) {
            case "bartz2014":
                Bartz2014sensCorrection();
                break;
            case "none":
                // create a column with correction of 1 for every track
                double[] corrFactor=new double[dfTracks.getNTracks()];
                Arrays.fill(corrFactor, 0, corrFactor.length, 1.0);
                dfTracks.setColumn(corrFactor, TrackResults.SENSFLUC_CORR_FACTOR);
                break;
            default:
                FNTDoutput.error("Sensitivity fluctuation method chosen is not yet implemented. Exiting...");
        }
    }
    
    private void Bartz2014sensCorrection() throws IOException {
        // Only the first track's frame count is tested. A single-frame result returns before any
        // column is written, so SENSFLUC_CORR_FACTOR is not set on this path.
        if (dfTracks.getColumn(TrackResults.N_FRAMES)[0]==1.0){
            FNTDoutput.warning("Sensitivity fluctuation correction enabled for single frame image - skipping!");
            return;
        }
        double[] meanIntensities=dfTracks.getColumn(TrackResults.MEAN_INT);
        ArrayList<Double> intensityArray=new ArrayList<>();
        for (int i=0;i<meanIntensities.length;i++) {intensityArray.add(meanIntensities[i]);}
        Collections.sort(intensityArray);
        double lowerPercentile=fo.correctionOptions.lowerPercentileFluctuation;
        double upperPercentile=fo.correctionOptions.upperPercentileFluctuation;
        // Percentiles map to sorted positions by ceil(p*n)-1, clamped to the array: p=0.25 with 40
        // tracks gives index 9, the 10th smallest intensity.
        int lowerPercentileIdx=(int) Math.max(0, Math.ceil(lowerPercentile*intensityArray.size()) - 1);
        int upperPercentileIdx=(int) Math.min(meanIntensities.length - 1, Math.ceil(upperPercentile*intensityArray.size()) - 1);
        double lowerLimit=intensityArray.get(lowerPercentileIdx);
        double upperLimit=intensityArray.get(upperPercentileIdx);
        Arrays.fill(dfTracks.getColumn(TrackResults.SENSFLUC_LOWER_LIMIT), lowerLimit);
        Arrays.fill(dfTracks.getColumn(TrackResults.SENSFLUC_UPPER_LIMIT), upperLimit);
        // The limits and the chosen track subset are fixed here from the uncorrected intensities
        // and reused by every cycle, whereas the field-of-view corrector recomputes them in each
        // cycle.
        ArrayList idx=new ArrayList();
        for (int i=0;i<dfTracks.getNTracks();i++){
            if ((meanIntensities[i]>=lowerLimit) && (meanIntensities[i]<=upperLimit)) {idx.add(i);}
        }
        int[] indices=new int[idx.size()];
        for (int i=0;i<idx.size();i++){
            indices[i]=(int) idx.get(i);
        }
        
        int nIterations=fo.correctionOptions.nCyclesFluctuation;
        double[] absX=dfTracks.getColumn(TrackResults.X_MEAN_ABS_PX);
        // The absolute positions do not change between cycles, so they are read once; only
        // MEAN_INT is reread, so each cycle fits the output of the one before.
        double[] absY=dfTracks.getColumn(TrackResults.Y_MEAN_ABS_PX);
        
        // the values of absX and absY do not change across iterations, so no use recalculating each time
        for (int nIter=0;nIter<nIterations;nIter++){
            //first fit intensities
            meanIntensities=dfTracks.getColumn(TrackResults.MEAN_INT);
            double[] start=new double[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            double[] optimalValues=null;
            // do the fitting with 2D polynomial of degree 3
            TwoDPolynomial tdp=new TwoDPolynomial(ArrayIndexing.getSubArray(absX, indices),ArrayIndexing.getSubArray(absY, indices), ArrayIndexing.getSubArray(meanIntensities, indices), 3, start, new int[]{100, 1000});
            // Factors cover all tracks, because the surface is evaluated at every track's position
            // below and not only at the fitted subset.
            double[] corrFactor=new double[absX.length];
            try {
                LeastSquaresOptimizer.Optimum opt = tdp.doFit();
                optimalValues=opt.getPoint().toArray();
                parametersSenscorr[nIter]=optimalValues;
                TwoDPolynomialFunction tdpf=new TwoDPolynomialFunction(absX,absY,3);
                double[] predict=tdpf.retMVF().value(optimalValues);
                double meanPredict=ArrayCalc.getMeanValue(predict);
                // The prediction at each track, divided by the mean prediction, gives its relative
                // sensitivity; a track at 0.8 of the mean gets a factor of 1.25.
                for (int i=0;i<predict.length;i++){
                    corrFactor[i]=1/(predict[i]/meanPredict);
                }
            } catch (Exception e) {
                FNTDoutput.warning("Fitting of sensitivity function failed. Will skip correction step.");
                for (int i=0;i<corrFactor.length;i++){
                    corrFactor[i]=1;
                }
            }
            // now apply to intensities and save
            ArrayCalc.multArrays(corrFactor, meanIntensities, meanIntensities);
            dfTracks.setColumn(meanIntensities, TrackResults.MEAN_INT);
            double[] preCorrFactor=dfTracks.getColumn(TrackResults.SENSFLUC_CORR_FACTOR);
            // Multiplying into the previous factor keeps a running product over cycles: a factor
            // of 1.25 and then 0.96 leaves 1.2.
            ArrayCalc.multArrays(preCorrFactor, corrFactor, corrFactor);
            dfTracks.setColumn(corrFactor, TrackResults.SENSFLUC_CORR_FACTOR);
            FNTDoutput.message("Did sensitivity fluctuation correction - cycle "+(nIter+1),1);
        }
    }
    
    /**
     * Return the parameters of the fit
     * @return parameters
     */
    public double[][] getParameters(){
        return parametersSenscorr;
    }
    
}
