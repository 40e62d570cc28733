/*
 * Holds one constant debug flag, which is set to false.
 */
package com.valtetor.sudoku.managers;

public class DebugMgr {

    public final static Boolean enabled = false;
}
