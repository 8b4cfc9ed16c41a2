/*
 * Builds native audio effect processors from a track's stored effect settings and attaches them to
 * sampled instruments' processing chains. It records what it creates so that it can tear it down
 * later. One lazily created instance keeps a map from a key to the processors made for it; the key
 * is an instrument index as a string, or LIVE_KEY for the live instrument. updateEffects writes a
 * track's effects into the shared project and calls clear to reset every chain and delete every
 * processor. It then calls addEffectsToInstrument for each instrument and, if a live index was
 * set, for the live instrument.
 */
package com.ixvato.tize.utils;

import com.ixvato.tize.models.Effect;
import com.ixvato.tize.models.Parameter;
import com.ixvato.tize.models.Track;

import java.util.HashMap;
import java.util.Vector;

import nl.igorski.lib.audio.mwengine.BaseProcessor;
import nl.igorski.lib.audio.mwengine.Delay;
import nl.igorski.lib.audio.mwengine.LPFHPFilter;
import nl.igorski.lib.audio.mwengine.Limiter;
import nl.igorski.lib.audio.mwengine.LowPassFilter;
import nl.igorski.lib.audio.mwengine.ReverbSM;
import nl.igorski.lib.audio.mwengine.SampledInstrument;

public class EffectUtils {
    private static EffectUtils sInstance;

    //effects constants (four-character codes)
    private static final int New_Pitch_ID = 1853191280;     //nutp
    private static final int LowPass_Filter_ID = 1819304307;        //lpas
    private static final int HighPass_Filter_ID = 1752195443;       //hpas
    private static final int Reverb_ID = 1920361010;        //rvb2
    private static final int DELAY_ID = 1684368505;     //dely
    private static final int Peak_Limiter_ID = 1819112562;      //lmtr

    /**
     * Holds the processors created per key so that clear and clearLiveInstrumentEffects can delete
     * them; updateEffects uses the keys "0", "1" and so on, plus LIVE_KEY.
     */
    private HashMap<String, Vector<BaseProcessor>> activeProcessors;

    public static final String LIVE_KEY = "live";

    /**
     * -1 means no live instrument effects are rebuilt. clear sets it back to -1, and updateEffects
     * reads it to decide whether to add LIVE_KEY effects.
     */
    private int liveIndex = -1;

    private EffectUtils(){
        activeProcessors = new HashMap<>();
    }

    public static EffectUtils getInstance(){
        if(sInstance == null){
            sInstance = new EffectUtils();
        }
        return sInstance;
    }

    public void setLiveIndex(int liveIndex){
        this.liveIndex = liveIndex;
    }

    /**
     * Appends one processor per enabled, recognised effect, in list order, both to the
     * instrument's chain and to the vector under key. An existing vector is extended rather than
     * replaced, so calling this twice for one key without clear adds every processor again. Effect
     * types not matched by the switch add nothing.
     */
    public void addEffectsToInstrument(SampledInstrument instrument, Track track, String key){
        Vector<BaseProcessor> effects = activeProcessors.get(key);
        if(effects == null){
            effects = new Vector<>();
        }

        // With no effect list nothing is added, and for a new key no entry is stored.
        if (track.getEffects() == null) {
            return;
        }

        for (Effect effect: track.getEffects()) {
            // A bypass of 1 leaves the effect out entirely; any other value counts as enabled.
            if(effect.getBypass() == 1){ //effect disabled
                continue;
            }
            switch (effect.getEffectType()){
                case New_Pitch_ID:
                    break;
                case LowPass_Filter_ID:
                {
                    // The cutoff is used as stored, without rescaling; if the parameter is
                    // missing, the filter gets 0.
                    float mCutoff = 0;
                    for (Parameter parameter: effect.getParameters()) {
                        switch (parameter.getName()){
                            case "cutoff frequency":
                                mCutoff = parameter.getValue();
                                break;
                        }
                    }

                    // instantiate the low pass effect
                    LowPassFilter mLP = new LowPassFilter(mCutoff);
                    effects.add(mLP);
                    instrument.getAudioChannel().getProcessingChain().addProcessor(mLP); // add to the processing chain
                }
                    break;
                case HighPass_Filter_ID:
                {
                    // Same lookup as the low-pass case; the cutoff becomes the second LPFHPFilter
                    // argument, while 0 and 2 are fixed.
                    float mCutoff = 0;
                    for (Parameter parameter: effect.getParameters()) {
                        switch (parameter.getName()){
                            case "cutoff frequency":
                                mCutoff = parameter.getValue();
                                break;
                        }
                    }

                    // instantiate the high pass effect
                    LPFHPFilter mHP = new LPFHPFilter( 0, mCutoff, 2 );
                    effects.add(mHP);
                    instrument.getAudioChannel().getProcessingChain().addProcessor(mHP); // add to the processing chain
                }
                    break;
                case Reverb_ID:
                {
                    float mGain = 0;
                    // The mix defaults to 0.25 when the effect has no dry/wet mix parameter.
                    float mMix = 0.25f;
                    for (Parameter parameter: effect.getParameters()) {
                        switch (parameter.getName()) {
                            case "gain":
                                mGain = getAndroidParameterValueFromiOSParameter(0, 1, parameter);
                                break;
                            case "dry/wet mix":
                                mMix = getAndroidParameterValueFromiOSParameter(0, 1, parameter);
                                break;
                        }
                    }

                    // instantiate the Reverb effect
                    ReverbSM mReverb = new ReverbSM();
                    mReverb.setWet(mMix);
                    effects.add(mReverb);
                    instrument.getAudioChannel().getProcessingChain().addProcessor(mReverb ); // add to the processing chain
                }
                    break;
                case DELAY_ID:
                {
                    // Defaults apply to any missing parameter. The delay time is rescaled and
                    // truncated to an int, so a value of 0.3 on a parameter range of 0..1 gives
                    // (2000/1)*0.3 = 600.
                    int time = 250;
                    float feedback = 0.25f;
                    float mDryWetMix = 0.35f;
                    for (Parameter parameter: effect.getParameters()) {
                        switch (parameter.getName()){
                            case "delay time":
                                time = (int) getAndroidParameterValueFromiOSParameter(0, 2000, parameter);
                                break;
                            case "dry/wet mix":
                                mDryWetMix = getAndroidParameterValueFromiOSParameter(0, 1, parameter);
                                break;
                            case "feedback":
                                feedback = getAndroidParameterValueFromiOSParameter(0, 1, parameter);
                                break;
                        }
                    }

                    // A zero time, whether stored or truncated from a scaled value below one,
                    // skips to the next effect; continue acts on the for loop here, so no delay is
                    // added.
                    if(time == 0){
                        continue;
                    }

                    // instantiate the delay
                    Delay mDelay = new Delay(time, time, mDryWetMix, feedback, 2 );

                    effects.add(mDelay);
                    // apply the effects to the Instrument's processing chain
                    instrument.getAudioChannel().getProcessingChain().addProcessor(mDelay ); // add to the processing chain
                }
                    break;
                case Peak_Limiter_ID:
                {
                    // Missing limiter parameters stay 0. For pre-gain, the rescaling uses only the
                    // range width of 40, not its -20 start.
                    float mAttackTime = 0;
                    float mReleaseTime = 0;
                    float mPreGain = 0;

                    for (Parameter parameter: effect.getParameters()) {
                        switch (parameter.getName()){
                            case "attack time":
                                mAttackTime = getAndroidParameterValueFromiOSParameter(0, 3000, parameter);
                                break;
                            case "release time":
                                mReleaseTime = getAndroidParameterValueFromiOSParameter(0, 4000, parameter);
                                break;
                            case "pre-gain":
                                mPreGain = getAndroidParameterValueFromiOSParameter(-20, 20, parameter);
                                break;
                        }
                    }

                    // instantiate the Limiter
                    Limiter mLimiter = new Limiter( mAttackTime, mReleaseTime, mPreGain );
                    effects.add(mLimiter);
                    instrument.getAudioChannel().getProcessingChain().addProcessor(mLimiter); // add to the processing chain
                }
                    break;
            }
        }

        // The entry is stored only after the loop, so clear can reach a newly created vector only
        // from this point on.
        activeProcessors.put(key, effects);
    }

    /**
     * Copies the track's effects into the project track at trackNumber, skipping this when the
     * index is out of range, then rebuilds every instrument's effects from scratch. Instrument i
     * is paired with project track i and key "i", so the project needs at least as many tracks as
     * there are instruments, or get(i) throws. The live instrument is rebuilt from the passed
     * track.
     */
    public void updateEffects(int trackNumber, Track track){
        if(ProjectUtils.getInstance().getProject() == null || ProjectUtils.getInstance().getProject().getTracks() == null){
            return;
        }

        if(trackNumber >= 0 && trackNumber < ProjectUtils.getInstance().getProject().getTracks().size()){
            ProjectUtils.getInstance().getProject().getTracks().get(trackNumber).setEffects(track.getEffects());
        }

        // clear resets liveIndex to -1, so the value is saved first and restored afterwards;
        // without this the live instrument's effects would not be re-added.
        int tempLiveIndex = liveIndex;
        clear();
        InstrumentUtils instrumentUtils = InstrumentUtils.getInstance();
        //update instruments' effects
        for(int i = 0; i < instrumentUtils.getInstruments().size(); i++){
            addEffectsToInstrument(instrumentUtils.getInstruments().get(i), ProjectUtils.getInstance().getProject().getTracks().get(i), "" + i);
        }

        if(tempLiveIndex != -1){
            liveIndex = tempLiveIndex;
            //live instrument
            addEffectsToInstrument(LiveInstrumentUtils.getInstance().getLiveInstrument(), track, LIVE_KEY);
        }
    }

    /**
     * Resets every instrument's chain and channel, then deletes each recorded processor and
     * empties the map, leaving liveIndex at -1.
     */
    public void clear(){
        for (SampledInstrument instrument: InstrumentUtils.getInstance().getInstruments()) {
            instrument.getAudioChannel().getProcessingChain().reset();
            instrument.getAudioChannel().reset(); // discard any internal buffers, start fresh.
        }
        // Runs before the loop below: it deletes the live processors and removes LIVE_KEY, so the
        // loop does not delete them a second time.
        clearLiveInstrumentEffects();

        for (Vector<BaseProcessor> processors : activeProcessors.values()) {
            for (BaseProcessor processor : processors) {
                processor.delete();
            }
        }

        // Emptied after deletion so that no deleted processor can be reached through the map
        // again.
        activeProcessors.clear();
        liveIndex = -1;
    }

    public void clearLiveInstrumentEffects(){
        // Acts only when live processors are recorded: it resets the live instrument's chain and
        // channel, then deletes those processors. liveIndex is left unchanged.
        if(activeProcessors.containsKey(LIVE_KEY)){
            Vector<BaseProcessor> processors = activeProcessors.get(LIVE_KEY);
            LiveInstrumentUtils.getInstance().getLiveInstrument().getAudioChannel().getProcessingChain().reset();
            LiveInstrumentUtils.getInstance().getLiveInstrument().getAudioChannel().reset(); // discard any internal buffers, start fresh.

            for (BaseProcessor processor : processors) {
                processor.delete();
            }
        }
        activeProcessors.remove(LIVE_KEY);
    }

    /**
     * Scales the value by the ratio of the target range width to the parameter's own width,
     * without adding or subtracting either minimum. For example, a target of -20..20 (width 40)
     * and a parameter range of -40..40 (width 80) with value 10 give (40/80)*10 = 5. If the
     * parameter's max equals its min, the division yields an infinite or NaN result.
     */
    private float getAndroidParameterValueFromiOSParameter(float minParam, float maxParam, Parameter parameter){
        //convert parameter value
        float range = maxParam - minParam;
        float iosRange = parameter.getMaxValue() - parameter.getMinValue();
        return (range / iosRange) * parameter.getValue();
    }

}
