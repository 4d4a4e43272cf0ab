package org.aurona.sysutillib.bitmap.output.save;

/**
 * Stand-in for the save-folder enum of the unserved bitmap output library: the shared folder a
 * picture is saved under. Only the pictures folder is used.
 */
public enum SaveDIR {
    PICTURES
}
