# Runs the FNTD analysis from R through rJava and prints its results.
# Usage (a display is needed, e.g. xvfb-run -a on a machine without one):
#   Rscript examples/rworkflow.R target/FNTD.jar <sampleID> <image.tif> <options.xml>
library(rJava)

args <- commandArgs(trailingOnly = TRUE)
.jinit(classpath = args[1])
rw <- "fntd/interfaces/Rworkflow"

cat(.jcall("fntd/Test", "S", "message"), "\n")
.jcall(rw, "I", "test", 1L, 2L)

# analysis of the image; TRUE would also write <sampleID>.fntd
wf <- .jcall(rw, "Lfntd/core/workflow/FNTDworkflow;", "process", args[2], args[3], args[4], FALSE)
# a saved analysis is read with:
# wf <- .jcall(rw, "Lfntd/core/workflow/FNTDworkflow;", "loadResultsFile", "<sampleID>.fntd")

cat(.jcall(rw, "S", "getOptions", wf), "\n")

tracks <- as.data.frame(t(.jcall(rw, "[[D", "getTrackResultsData", wf, simplify = TRUE)))
names(tracks) <- .jcall(rw, "[Ljava/lang/String;", "getTrackResultsColNames", wf)
print(tracks)

trackspots <- as.data.frame(t(.jcall(rw, "[[D", "getTrackspotResultsData", wf, simplify = TRUE)))
trackspotsRaw <- as.data.frame(t(.jcall(rw, "[[D", "getTrackspotResultsRawData", wf, simplify = TRUE)))
names(trackspots) <- names(trackspotsRaw) <- .jcall(rw, "[Ljava/lang/String;", "getTrackspotResultsColNames", wf)
cat(nrow(trackspots), "trackspots in tracks,", nrow(trackspotsRaw), "trackspots found\n")

# correction factors at pixel positions: one row per correction cycle, row 6 the combined factor
x <- c(10.5, 50.5, 90.5)
y <- c(10.5, 50.5, 90.5)
print(.jcall(rw, "[[D", "getFOVcorrection", wf, .jarray(x), .jarray(y), simplify = TRUE))
print(.jcall(rw, "[[D", "getSensCorrection", wf, .jarray(x), .jarray(y), simplify = TRUE))

quit(status = 0)
