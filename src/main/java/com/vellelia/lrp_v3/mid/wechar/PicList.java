/*
 * Wraps one eagerly created item instance and exposes no accessors.
 */
package com.vellelia.lrp_v3.mid.wechar;

public class PicList {
	private item item=new item();

}
