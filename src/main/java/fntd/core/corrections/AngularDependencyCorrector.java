package fntd.core.corrections;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.TrackResults;

import java.util.Arrays;

/**
 * Corrects the track intensity for the track's polar angle: an inclined track crosses each slice on a
 * path longer by 1/cos(theta), so its trackspots appear brighter by that factor.
 */
public class AngularDependencyCorrector {

    final FNTDoptions fo;
    TrackResults dfTracks;

    public AngularDependencyCorrector(TrackResults dfTracks, FNTDoptions fo) {
        this.dfTracks=dfTracks;
        this.fo=fo;
        doCorrection();
    }

    /**
     * Returns corrected track data frame
     * @return track data frame
     */
    public TrackResults getCorrectedResults(){
        return dfTracks;
    }

    private void doCorrection(){
        double[] corrFactor=new double[dfTracks.getNTracks()];
        switch (fo.correctionOptions.correctionAngular.toLowerCase()){
            case "none":
                Arrays.fill(corrFactor, 1.0);
                break;
            case "cosine":
                double[] theta=dfTracks.getColumn(TrackResults.THETA_DEG);
                double[] meanIntensities=dfTracks.getColumn(TrackResults.MEAN_INT);
                for (int i=0;i<corrFactor.length;i++){
                    corrFactor[i]=Math.cos(Math.toRadians(theta[i]));
                    meanIntensities[i]*=corrFactor[i];
                }
                dfTracks.setColumn(meanIntensities, TrackResults.MEAN_INT);
                break;
            default:
                FNTDoutput.error("Chosen angular dependency correction not yet implemented. Exiting.");
        }
        dfTracks.setColumn(corrFactor, TrackResults.ANGULAR_CORR_FACTOR);
    }
}
