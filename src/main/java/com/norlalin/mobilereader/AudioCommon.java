package com.norlalin.mobilereader;

// Some common audio processing functions.

final class AudioCommon {
    private static final char[] zeroPair = { 0, 0 };
    private static final char[] onesPair = { (char)0xFF, (char)0xFF }; 
    private static final char[] zeroOnePair = { 0, (char)0xFF }; 
    private static final char[] onesSingle = { (char)0xFF };
    
    /**
     * Static helpers only; the constructor throws so the class is never instantiated, even through
     * reflection.
     */
    private AudioCommon() {
        throw new AssertionError();
    }
    
    public enum ToneType {
        IN_PHASE,
        ANTI_PHASE
    }
    

    /**
     * Returns 0 when numSamples is 0 so there is no division by zero.
     */
    public static double meanSquare(double[] samples, int numSamples) {
        if (numSamples == 0) {
            return 0;
        }
        
        double sumSquare = 0;
        for (int i = 0; i < numSamples; ++i) {
            sumSquare += samples[i] * samples[i];
        }
        return sumSquare / numSamples;
    }

    /**
     * Filters sampleNo samples into ret. prevInputs holds the previous input samples and prevOutputs the previous
     * outputs of the same filter; they supply the values for indices below 0. ret must hold at least sampleNo values.
     */
    public static void applyFilter(short[] samples, short[] prevInputs, double[] ret, final double[] prevOutputs, int sampleNo) {
    	// Both history arrays need at least 4 values: at i = 0 the i-4 terms read prevInputs[length-4] and
    	// prevOutputs[length-4].
    	final int prevInputsLen = prevInputs.length;
    	final int prevOutputsLen = prevOutputs.length;
    	
    	for (int i = 0; i < sampleNo; ++i) {
    		// The feed-forward terms use inputs i, i-2 and i-4; the feedback terms use the
    		// previous four outputs, taken from ret once i is past them.
    		ret[i] = filterSample(samples[i], (i-2 < 0 ? prevInputs[prevInputsLen+i-2] : samples[i-2]), (i-4 < 0 ? prevInputs[prevInputsLen+i-4] : samples[i-4]), // input terms
    				(i-1 < 0 ? prevOutputs[prevOutputsLen+i-1] : ret[i-1]), (i-2 < 0 ? prevOutputs[prevOutputsLen+i-2] : ret[i-2]), (i-3 < 0 ? prevOutputs[prevOutputsLen+i-3] : ret[i-3]), (i-4 < 0 ? prevOutputs[prevOutputsLen+i-4] : ret[i-4]));
    	}
    	
    }
    
    // One output sample of a fourth-order IIR band-pass filter
    private static double filterSample(double samplePos, double sampleNeg2, double sampleNeg4, double a1, double a2, double a3, double a4) {
    	return 5.02414229943037E-5 * samplePos - 0.00010048284598861 * sampleNeg2 + 5.02414229943037E-5 * sampleNeg4
    			- (-3.81946184925032 * a1 + 5.62701536633424 * a2 - 3.78117465030320 * a3 + 0.980052508206337*a4);
    	
    }
    

}
