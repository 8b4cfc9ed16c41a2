/*
 * Holds one project's data: timing and scale settings (tempo, measures, quantize values, root,
 * scale type), owner and feed details, votes, collaborators, an output mixer and the list of
 * tracks. Every field is a plain value with an unchecked getter and setter. The list getters
 * return the stored lists themselves, so edits made through them change the project.
 * Collaborators, tracks and outputMixer stay null until they are set. EffectUtils reads
 * getTracks() through ProjectUtils and pairs track i with instrument i.
 */
package com.ixvato.tize.models;

import java.util.ArrayList;

public class Project {
    private int actualSongLengthInBeats;
    private double date;
    private String feedProjectId;
    private int inFeed;
    private int measures;
    private int metronome;
    private String name;
    private String ownerId;
    private String ownerUsername;
    private String projectId;
    private int quantize;
    private float quantizeMeasure;
    private String root;
    private int scaleType;
    private float tempo;
    private int votes;
    /**
     * Starts as the runtime class name, which for a subclass is the subclass name; setClassName
     * can replace it with any string.
     */
    private String className = getClass().getName();
    private ArrayList<Collaborator> collaborators;
    private OutputMixer outputMixer;
    /**
     * Order matters: EffectUtils.updateEffects uses a list index both as the track number it
     * updates and as the instrument index it rebuilds. It also writes effects into these Track
     * objects in place.
     */
    private ArrayList<Track> tracks;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getActualSongLengthInBeats() {
        return actualSongLengthInBeats;
    }

    public void setActualSongLengthInBeats(int actualSongLengthInBeats) {
        this.actualSongLengthInBeats = actualSongLengthInBeats;
    }

    public double getDate() {
        return date;
    }

    public void setDate(double date) {
        this.date = date;
    }

    public String getFeedProjectId() {
        return feedProjectId;
    }

    public void setFeedProjectId(String feedProjectId) {
        this.feedProjectId = feedProjectId;
    }

    public int getInFeed() {
        return inFeed;
    }

    public void setInFeed(int inFeed) {
        this.inFeed = inFeed;
    }

    public int getMeasures() {
        return measures;
    }

    public void setMeasures(int measures) {
        this.measures = measures;
    }

    public int getMetronome() {
        return metronome;
    }

    public void setMetronome(int metronome) {
        this.metronome = metronome;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getOwnerUsername() {
        return ownerUsername;
    }

    public void setOwnerUsername(String ownerUsername) {
        this.ownerUsername = ownerUsername;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public int getQuantize() {
        return quantize;
    }

    public void setQuantize(int quantize) {
        this.quantize = quantize;
    }

    public float getQuantizeMeasure() {
        return quantizeMeasure;
    }

    public void setQuantizeMeasure(float quantizeMeasure) {
        this.quantizeMeasure = quantizeMeasure;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    public float getTempo() {
        return tempo;
    }

    public void setTempo(float tempo) {
        this.tempo = tempo;
    }

    public int getVotes() {
        return votes;
    }

    public void setVotes(int votes) {
        this.votes = votes;
    }

    public ArrayList<Collaborator> getCollaborators() {
        return collaborators;
    }

    public void setCollaborators(ArrayList<Collaborator> collaborators) {
        this.collaborators = collaborators;
    }

    public OutputMixer getOutputMixer() {
        return outputMixer;
    }

    public void setOutputMixer(OutputMixer outputMixer) {
        this.outputMixer = outputMixer;
    }

    /**
     * Returns the stored list, not a copy, so callers that add, remove or reorder tracks change
     * this project directly.
     */
    public ArrayList<Track> getTracks() {
        return tracks;
    }

    /**
     * The given list is stored as is, so later changes the caller makes to it show up here.
     */
    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }
}
