package com.matrixone.fcs.mcs;

/**
 * Stand-in for the PLM server's default file URL policy; it carries nothing.
 */
public class FileURLDefaultPolicy {
}
