package com.ixvato.tize.models;

/**
 * The output mixer of a project. No code reads its members.
 */
public class OutputMixer {
}
