/*
 * Exposes an Android Open Accessory link to one matching USB accessory as a byte stream device.
 * setContext must run before Connect, which opens the first attached accessory or asks once for
 * permission, returning a status code. The accessory's file descriptor backs both an input and an
 * output stream. ReadData loops over read, which serves bytes from a 128 KiB receive buffer and
 * refills it with one stream read only when it is drained. Stream errors and end of stream go
 * through close, which clears the streams, buffer indexes and permission flag so the next Connect
 * starts over.
 */
package com.tortenia.gpstreamlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AOADevice implements StreamDeviceInterface
{
	private static final String TAG = "AOADevice";

	private static final String ACC_MANUF = "Tortenia";
	private static final String ACC_MODEL = "LookInside1.";

	private Context                 mContext;
	/**
	 * Static, so it is shared by all instances; it becomes the action of the permission broadcast
	 * Intent built in open().
	 */
	private static String           m_USBPermission;
	private UsbManager              mUSBManager;

	private ParcelFileDescriptor    mParcelFileDescriptor = null;
	private FileOutputStream        mOutputStream = null;
	private FileInputStream         mInputStream = null;
	/**
	 * Keeps requestPermission to one call until setContext or close clears it; while it is set and
	 * permission is still missing, open() returns NO_ACCESSORY.
	 */
	private boolean                 mfPermissionRequested = false;

	/**
	 * Buffered bytes from the last stream read; the unread part lies between m_i32RxIndex and
	 * m_i32RxSize.
	 */
	private byte[]                  m_RxBuffer = new byte[128 * 1024];
	private int                     m_i32RxSize = 0;
	private int                     m_i32RxIndex = 0;
	private int                     m_LastError = 0;


	static {
		System.loadLibrary("gpstream_jni");
	}
	public static native boolean naResetUSB(int Bus);
	@Override
	public void     SetPremission           (String permission){m_USBPermission = permission; }

	@Override
	public void     setContext              (Context context)
	{
		this.mfPermissionRequested = false;
		// Streams opened under the previous context are closed before the UsbManager is replaced.
		if((mInputStream != null) || (mOutputStream != null))
		{
			this.close();
		}
		this.mContext = context;
		this.mUSBManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
	}

	@Override
	public int      Connect         ()
	{
		return this.open().getValue();
	}

	@Override
	public int      CloseDevice     ()
	{
		try
		{
			if(mParcelFileDescriptor != null)
			{
				/* getFd() throws IllegalStateException if the descriptor is already closed */
				mParcelFileDescriptor.getFd();
				naResetUSB(0);
			}
		} catch (IllegalStateException Ex)
		{
		}

		this.close();
		return 0;
	}
	@Override
	public int      WriteData       (byte[] buffer, int length, int timeout)
	{
		this.write(buffer, length);
		return 0;
	}
	@Override
	public int      ReadData        (byte[] buffer, int length, int timeout)
	{
		int u32ReceivedLength = 0;

		// Stops early when read returns 0 (no stream, end of stream or a stream error), so the
		// result can be shorter than requested.
		while(length > 0)
		{
			int i32RxBytes;
			i32RxBytes = read(buffer, u32ReceivedLength, length, timeout);
			if(i32RxBytes <= 0)
			{
				break;
			}

			u32ReceivedLength += i32RxBytes;
			length -= i32RxBytes;
		}

		return u32ReceivedLength;
	}
	@Override
	public int             GetLastError()
	{
		return m_LastError;
	}

	/*
	 *  open
	 *      opens the first accessory in the list, requesting
	 *      USB permission for it first if needed
	 */
	private GPStreamAgent.OpenStatus open()
	{
		if ((mInputStream != null) && (mOutputStream != null))
		{
			return GPStreamAgent.OpenStatus.CONNECTED;
		}
		UsbAccessory[] accessories = mUSBManager.getAccessoryList();
		if ((accessories != null) && (accessories.length > 0))
		{
			//assume the first is good enough
			if (mUSBManager.hasPermission(accessories[0]))
			{
				return open(accessories[0]);
			}
			else
			{
				// With a request already pending, control falls through to NO_ACCESSORY instead of
				// asking again.
				if (!mfPermissionRequested)
				{
					Log.i(TAG, "Requesting USB permission");

					// The broadcast action is m_USBPermission, so SetPremission has to be called
					// before the first Connect.
					PendingIntent permissionIntent = PendingIntent.getBroadcast(this.mContext, 0,
							new Intent(AOADevice.m_USBPermission),
							PendingIntent.FLAG_IMMUTABLE);
					mUSBManager.requestPermission(accessories[0], permissionIntent);

					mfPermissionRequested = true;

					return GPStreamAgent.OpenStatus.REQUESTING_PERMISSION;
				}
			}
		}

		return GPStreamAgent.OpenStatus.NO_ACCESSORY;
	}

	/*
	 *  open
	 *      opens the given accessory if its manufacturer and
	 *      model match the expected device
	 */
	private GPStreamAgent.OpenStatus open(UsbAccessory accessory)
	{
		if ((mInputStream != null) && (mOutputStream != null))
		{
			return GPStreamAgent.OpenStatus.CONNECTED;
		}

		// Only an exact manufacturer and model match is opened; anything else is logged and
		// rejected.
		if ((ACC_MANUF.equals(accessory.getManufacturer())) &&
				(ACC_MODEL.equals(accessory.getModel())))
		{
			FileDescriptor  lock_fd;

			mParcelFileDescriptor = mUSBManager.openAccessory(accessory);
			if (mParcelFileDescriptor != null)
			{
				lock_fd = mParcelFileDescriptor.getFileDescriptor();
			}
			else
			{
				Log.i(TAG, "Couldn't get any ParcelDescriptor");
				return GPStreamAgent.OpenStatus.NO_PARCEL;
			}

			// Both streams wrap the same descriptor, which close() later releases along with them.
			mOutputStream = new FileOutputStream(lock_fd);
			mInputStream = new FileInputStream(lock_fd);

			if ((mInputStream != null) && (mOutputStream != null))
			{
				return GPStreamAgent.OpenStatus.CONNECTED;
			}
			else
			{
				return GPStreamAgent.OpenStatus.NO_PARCEL;
			}

		}
		else
		{
			Log.i(TAG, "Unknown accessory: " + accessory.getManufacturer() + ", " + accessory.getModel());
			return GPStreamAgent.OpenStatus.UNKNOWN_ACCESSORY;
		}
	}

	private void close()
	{
		mfPermissionRequested = false;
		try
		{
			if (mParcelFileDescriptor != null)
			{
				mParcelFileDescriptor.close();
				Log.i(TAG, "File Descriptor closed");
			}
		} catch (IOException ex) { }
		try
		{
			if (mInputStream != null)
			{
				mInputStream.close();
				Log.i(TAG, "Input Stream closed");
			}
		} catch (IOException ioe)
		{
			Log.w(TAG, "Exception when closing Input Stream", ioe);
		}
		try
		{
			if (mOutputStream != null)
			{
				mOutputStream.close();
				Log.i(TAG, "Output Stream closed");
			}
		} catch (IOException ioe)
		{
			Log.w(TAG, "Exception when closing Output Stream", ioe);
		}

		mParcelFileDescriptor = null;
		mOutputStream = null;
		mInputStream = null;
		// Resetting the indexes drops buffered bytes so a later connection never returns stale
		// data.
		m_i32RxSize = 0;
		m_i32RxIndex = 0;
	}

	private void write(byte[] buffer, int length)
	{
		FileOutputStream outputStream = mOutputStream;
		if(outputStream == null)
		{
			return;
		}

		try
		{
			// Locking on the stream keeps concurrent writes from interleaving.
			synchronized (outputStream)
			{
				outputStream.write(buffer, 0, length);
			}
		}
		catch (IOException ex)
		{
			// A failed write closes the whole link, while WriteData still returns 0.
			this.close();
		}
	}

	private int read(byte[] buffer, int u32ReceivedLength, int length, int timeout)
	{
		int u32NumofByteCopied = 0;

		if(mInputStream == null)
		{
			return 0;
		}

		/* 1. Calculate the bytes which can be copied (min(length, Rx buffer size)) */
		int u32RxByteSize = m_i32RxSize - m_i32RxIndex;
		// Example: 4 bytes buffered and 10 requested takes the else branch, copies the 4, refills,
		// then copies up to 6 more below.
		if(length <= u32RxByteSize)
		{
			/* Rx buffer is big enough, the data is ready to be copied */

		}
		else
		{
			/* Rx buffer is smaller than the receive request, copy Rx buffer first */
			if(u32RxByteSize > 0)
			{
				System.arraycopy(m_RxBuffer, m_i32RxIndex, buffer, u32ReceivedLength, u32RxByteSize);

				u32NumofByteCopied += u32RxByteSize;
				length             -= u32RxByteSize;
				m_i32RxIndex       += u32RxByteSize;

				u32ReceivedLength  += u32RxByteSize;
			}

			// The refill happens only once every buffered byte has been consumed, so no unread
			// data is overwritten.
			if(m_i32RxIndex == m_i32RxSize)
			{
				try
				{
					// One read may return fewer bytes than the buffer holds; -1 marks end of
					// stream.
					m_i32RxSize = mInputStream.read(m_RxBuffer);
					m_i32RxIndex = 0;
					if(m_i32RxSize < 0)
					{
						// close() resets m_i32RxSize to 0, so the available count computed next is
						// 0 and nothing further is copied.
						this.close();
					}
					u32RxByteSize = m_i32RxSize - m_i32RxIndex;
				}
				catch (IOException IO)
				{
					u32NumofByteCopied = 0;
					u32RxByteSize = 0;
					this.close();
				}
			}
		}

		// Caps the copy at what the buffer now holds; the caller's loop asks again for the rest.
		if(length > u32RxByteSize)
		{
			length = u32RxByteSize;
		}

		if(length > 0)
		{
			System.arraycopy(m_RxBuffer, m_i32RxIndex, buffer, u32ReceivedLength, length);

			m_i32RxIndex       += length;
			u32NumofByteCopied += length;
		}

		return u32NumofByteCopied;
	}
}
