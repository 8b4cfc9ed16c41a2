/*
 * Plain data for one sample region: file, key range, root key, tuning, release, loop offsets.
 */
package com.ixvato.tize.SamplesUtility;

public class TZSample {
    public String sampleFile;
    public int lowKey;
    public int hiKey;
    public int rootKey;
    public double tune;
    public double release;
    public int loopStart;
    public int loopEnd;
}
