/*
 * Plain mutable holder; bOperable starts false and errmsg null until filled in.
 */
package com.obletia.icongo.android.model.util;

/**
 * An operation request (OpType) and, as answered by CairconApplication.CheckOP, whether it is
 * allowed now and why not.
 */
public class OPRule {
	public int OpType;
	public boolean bOperable;
	public String errmsg;
}
