/*
 * Plain holder with public fields and no parsing; every field starts null.
 */
package com.obletia.icongo.android.model.util;

/** One advertisement of the carousels. */
public class ADinfo {
	public String picurl;
	public String clickurl;
	public String title;
	public String pic_name;
}
