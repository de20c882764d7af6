/*
 * Stand-in for the maker's ybnetworkutil Req, which can't be had: IMediaXCache only names the type.
 */
package com.ellevik.ybnetworkutil.http;

public class Req {
}
