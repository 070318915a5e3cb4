/*
 * Single callback carrying an error code and an untyped payload.
 */
package com.obletia.icongo.android.model.bll;

/**
 * Told by the application core when the model changed, so the registered screen can redraw.
 */
public interface IMsgNotify {
	void onMsgNotify(int error, Object o);
}
