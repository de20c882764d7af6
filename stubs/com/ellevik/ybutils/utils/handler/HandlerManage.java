/*
 * Stand-in for the maker's ybutils HandlerManage, which can't be had: create() gives a main-looper
 * Handler.
 */
package com.ellevik.ybutils.utils.handler;

public class HandlerManage {
    public static Handler create() { return new Handler(); }
}
