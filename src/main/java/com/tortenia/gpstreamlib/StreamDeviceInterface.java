/*
 * Declares the calls a stream device must offer: take a context and permission, connect, write and
 * read byte buffers with a length and timeout, close, and report its last error; the int results
 * are codes whose meaning rests with each implementation.
 */
package com.tortenia.gpstreamlib;

import android.content.Context;

/**
 * A device that carries the camera's stream: connect, move bytes, close.
 */
public interface StreamDeviceInterface
{
	void	SetPremission	(String permission);
	void	setContext		(Context context);
	int		Connect			();
	int		CloseDevice		();
	int		WriteData		(byte[] buffer, int length, int timeout);
	int		ReadData		(byte[] buffer, int length, int timeout);
	int		GetLastError	();
}
