package com.ixvato.tize.models;

/**
 * A collaborator of a project. No code reads its members.
 */
public class Collaborator {
}
