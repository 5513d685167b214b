/*
 * Robolectric tests that drive AOADevice against the shadow UsbManager. Each test attaches an
 * accessory to the shadow, grants or withholds permission, and checks the status code Connect
 * returns. Reads and writes then go to one temp file, which the tests fill beforehand. setUp
 * builds a fresh device for every test, so no connection or staged data carries over from one test
 * to the next.
 */
package com.tortenia.gpstreamlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AOADeviceTest {

    private ShadowUsbManager mUsb;
    private AOADevice mDevice;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // mUsb is the shadow of the same UsbManager the device reaches through the context set
        // below, so the accessories and grants placed on it are what Connect sees.
        mUsb = shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE));
        mDevice = new AOADevice();
        mDevice.SetPremission("com.britelix.USB_PERMISSION");
        mDevice.setContext(context);
    }

    private static UsbAccessory accessory(String manufacturer, String model) {
        // Only manufacturer and model differ between the accessories the tests build; the foreign
        // pair gives UNKNOWN_ACCESSORY, so the other pair is the one the device accepts.
        return new UsbAccessory(manufacturer, model, "camera", "1.0", "", "0001");
    }

    /** The bytes the accessory holds: the file that Robolectric's openAccessory opens. */
    private static File accessoryFile() {
        // Every call resolves the same path, so bytes written here before Connect are what later
        // reads return, and writes made through the device grow this file.
        return RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                .resolve("usb-accessory-file").toFile();
    }

    private static byte[] accessoryHolds(int length) throws IOException {
        byte[] data = new byte[length];
        // The fixed seed 7 gives the same bytes on every run, so a failure can be reproduced.
        new Random(7).nextBytes(data);
        Files.write(accessoryFile().toPath(), data);
        return data;
    }

    @Test
    public void connectAnswersEachOpenState() {
        assertEquals(GPStreamAgent.OpenStatus.NO_ACCESSORY.getValue(), mDevice.Connect());

        UsbAccessory camera = accessory("Tortenia", "LookInside1.");
        mUsb.setAttachedUsbAccessory(camera);
        // Attached but without permission, the first Connect asks for it.
        assertEquals(GPStreamAgent.OpenStatus.REQUESTING_PERMISSION.getValue(), mDevice.Connect());
        // A second Connect while that request is pending gives NO_ACCESSORY and makes no second
        // request.
        assertEquals("one request while it is pending",
                GPStreamAgent.OpenStatus.NO_ACCESSORY.getValue(), mDevice.Connect());

        UsbAccessory foreign = accessory("Other", "Thing");
        mUsb.setAttachedUsbAccessory(foreign);
        mUsb.grantPermission(foreign);
        // Permission alone is not enough: a granted accessory with another manufacturer and model
        // is still refused.
        assertEquals(GPStreamAgent.OpenStatus.UNKNOWN_ACCESSORY.getValue(), mDevice.Connect());
    }

    @Test
    public void readsAcrossRefillsAndReconnectsAfterClose() throws IOException {
        // 300 * 1024 = 307200 bytes, so the second read below asks for 306200 bytes in one call
        // and must be served across several refills of whatever the device stages.
        byte[] held = accessoryHolds(300 * 1024);
        UsbAccessory camera = accessory("Tortenia", "LookInside1.");
        mUsb.setAttachedUsbAccessory(camera);
        mUsb.grantPermission(camera);
        assertEquals(GPStreamAgent.OpenStatus.CONNECTED.getValue(), mDevice.Connect());

        byte[] read = new byte[held.length];
        int first = mDevice.ReadData(read, 1000, 100);
        assertEquals(1000, first);
        byte[] rest = new byte[held.length - first];
        assertEquals(rest.length, mDevice.ReadData(rest, rest.length, 100));
        System.arraycopy(rest, 0, read, first, rest.length);
        assertArrayEquals(held, read);
        // WriteData sends only the first 3 of the 4 bytes and returns 0 on success.
        assertEquals(0, mDevice.WriteData(new byte[]{1, 2, 3, 4}, 3, 100));
        // 307200 + 3 = 307203, because the write lands at the file offset that all the reads left
        // behind.
        assertEquals("written after the bytes read", held.length + 3, accessoryFile().length());

        assertEquals(0, mDevice.CloseDevice());
        // After CloseDevice a read gives 0 rather than failing.
        assertEquals(0, mDevice.ReadData(new byte[16], 16, 100));
        // Reconnecting opens the file anew, so reading starts again at offset 0 and the first 16
        // bytes match.
        assertEquals(GPStreamAgent.OpenStatus.CONNECTED.getValue(), mDevice.Connect());
        byte[] again = new byte[16];
        assertEquals(16, mDevice.ReadData(again, 16, 100));
        assertArrayEquals(Arrays.copyOf(held, 16), again);
        assertEquals(0, mDevice.GetLastError());

        assertEquals(0, mDevice.CloseDevice());
        assertEquals(GPStreamAgent.OpenStatus.CONNECTED.getValue(), mDevice.Connect());
        // The first read after this reconnect must come from the file again, not from bytes staged
        // for the earlier connection.
        assertEquals(16, mDevice.ReadData(again, 16, 100));
        assertArrayEquals("nothing staged before the close", Arrays.copyOf(held, 16), again);
    }

    @Test
    public void endOfStreamOrAFailedReadEndsTheConnection() throws IOException {
        byte[] held = accessoryHolds(200 * 1024);
        UsbAccessory camera = accessory("Tortenia", "LookInside1.");
        mUsb.setAttachedUsbAccessory(camera);
        mUsb.grantPermission(camera);
        assertEquals(GPStreamAgent.OpenStatus.CONNECTED.getValue(), mDevice.Connect());
        // The buffer is 100 bytes larger than the file, so the read asks for more than exists.
        byte[] read = new byte[held.length + 100];
        // The read stops at the file's end and gives exactly 204800 bytes; it neither waits for
        // the 100 missing bytes nor fails.
        assertEquals(held.length, mDevice.ReadData(read, read.length, 100));
        assertArrayEquals(held, Arrays.copyOf(read, held.length));

        // The end of the stream closed the connection, so Connect opens the accessory again.
        assertEquals(GPStreamAgent.OpenStatus.CONNECTED.getValue(), mDevice.Connect());
        assertEquals(1000, mDevice.ReadData(read, 1000, 100));
        // The accessory goes away while most of the staged bytes are still unread.
        ((ParcelFileDescriptor) ReflectionHelpers.getField(mDevice, "mParcelFileDescriptor")).close();
        // 150 * 1024 = 153600 bytes are asked for once the descriptor is closed; the result is 0,
        // so the device hands out none of the bytes still staged once a read fails.
        assertEquals(0, mDevice.ReadData(read, 150 * 1024, 100));
    }
}
