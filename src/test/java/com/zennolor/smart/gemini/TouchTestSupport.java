/*
 * Fakes a FeliCa card for touch tests and wires it into Robolectric. card() fills a Felica.Card
 * with blocks whose layout depends on the type. tag() wraps that card in an NFC-F Tag whose
 * INfcTag proxy hands each transceive frame to answer(). answer() decodes the block list, reads or
 * writes the card and builds the reply frame. The remaining helpers prepare the device and wait on
 * the main looper.
 */
package com.zennolor.smart.gemini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.felicanetworks.mfc.Felica;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: appliance cards, an NFC-F tag answering nfcWrapper's frames, device setup. */
public class TouchTestSupport {
	public static final byte[] IDM = { 1, 2, 3, 4, 5, 6, 7, 8 };
	public static final byte[] USER_ID = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
	public static final String ITEM = "NA-DEMO1";

	/** A home appliance (type 10, one tunnel area of 32 bytes at 0x6200) or wellness device (11, category 3). */
	public static Felica.Card card(Context context, int type) {
		Felica.Card card = new Felica.Card();
		// Block 0x0000 gets the private BYTES_NDEF_GEMINI array, read by reflection from a
		// throwaway nfcWrapper, so the card carries exactly the bytes that class holds.
		card.put(0x0000, (byte[]) ReflectionHelpers.getField(new nfcWrapper(context, null, false), "BYTES_NDEF_GEMINI"));
		byte[] plain = new byte[64];
		System.arraycopy(USER_ID, 0, plain, 0, 16);
		System.arraycopy(ITEM.getBytes(), 0, plain, 0x10, ITEM.length());
		plain[0x2e] = 1;
		plain[0x30] = (byte) type;
		plain[0x32] = 0x20;
		// Only type 10 takes this branch; any other value, not just 11, gets the layout with the
		// extra blocks from 0x4010 to 0x6400.
		if (type == 10) {
			plain[0x33] = 1;
			plain[0x34] = 0x62;
			plain[0x36] = 0x20;
			card.put(0x6200, fill(32, 0xb0));
		} else {
			plain[0x33] = 3;
			plain[0x34] = 1;
			card.put(0x4010, USER_ID);
			card.put(0x4040, "DEVICE-1".getBytes());
			card.put(0x4060, new byte[] { 0x21, 1, 2 });
			card.put(0x4090, new byte[] { 0x60, 0x10, 0x20 });
			card.put(0x6010, fill(32, 0xc0));
			card.put(0x6400, fill(32, 0xd0));
		}
		// Checksum at 0x2f: the unsigned sum of bytes 0 to 0x2e is negated, so all 0x30 bytes add
		// up to 0 modulo 256; a sum of 0x1234 stores 0xCC, and 0x34 + 0xCC = 0x100.
		int sum = 0;
		for (int i = 0; i < 0x2f; i++) {
			sum += plain[i] & 0xff;
		}
		plain[0x2f] = (byte) -sum;
		card.put(0x0040, plain);
		card.put(0x2080, fill(32, 0xa0));
		return card;
	}

	public static byte[] fill(int size, int value) {
		byte[] b = new byte[size];
		Arrays.fill(b, (byte) value);
		return b;
	}

	/** An NFC-F tag (system code 12FC) whose card answers the read (06) and write (08) frames. */
	public static Tag tag(final Felica.Card card) {
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[] { INfcTag.class },
				(proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					if (method.getName().equals("transceive")) {
						// The second transceive argument is the raw frame; the result is always
						// RESULT_SUCCESS, and a card error shows up only in the status bytes
						// inside the reply.
						return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer(card, (byte[]) args[1]));
					}
					return type == boolean.class ? Boolean.TRUE : type == int.class ? (Object) 0 : null;
				});
		Bundle extras = new Bundle();
		extras.putByteArray(android.nfc.tech.NfcF.EXTRA_SC, new byte[] { 0x12, (byte) 0xfc });
		extras.putByteArray(android.nfc.tech.NfcF.EXTRA_PMM, new byte[8]);
		Tag tag = new Tag(IDM, new int[] { TagTechnology.NFC_F }, new Bundle[] { extras }, 1, 0L, service);
		tag.setConnectedTechnology(TagTechnology.NFC_F);
		return tag;
	}

	private static byte[] answer(Felica.Card card, byte[] frame) {
		// Frame byte 13 holds the block count n; each block then takes three bytes from offset 14,
		// the second and third giving the block number low byte first, so bytes 0x00 and 0x62 at
		// offsets 15 and 16 select block 0x6200.
		int n = frame[13] & 0xff;
		int[] blocks = new int[n];
		for (int i = 0; i < n; i++) {
			blocks[i] = (frame[15 + 3 * i] & 0xff) | (frame[16 + 3 * i] & 0xff) << 8;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Any command other than 0x06 is taken as a write, whose data is everything after the
		// block list, from offset 14 + 3n.
		int status = frame[1] == 0x06 ? card.read(blocks, data)
				: card.write(blocks, Arrays.copyOfRange(frame, 14 + 3 * n, frame.length));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		// The response code is the command plus one, so 0x06 is answered with 0x07; the next eight
		// frame bytes are echoed unchanged.
		out.write(frame[1] + 1);
		out.write(frame, 2, 8);
		// Two status bytes, high then low, since write(int) keeps only the low eight bits.
		out.write(status >> 8);
		out.write(status);
		if (status == 0 && frame[1] == 0x06) {
			out.write(n);
			out.write(data.toByteArray(), 0, data.size());
		}
		byte[] reply = out.toByteArray();
		// The length counts itself: a failed read replies with 1 + 1 + 8 + 2 = 12 bytes.
		reply[0] = (byte) reply.length;
		return reply;
	}

	/** A device with NFC switched on (Robolectric's default has neither NFC nor its package). */
	public static void enableNfc(Application app) {
		PackageInfo nfc = new PackageInfo();
		nfc.packageName = "com.android.nfc";
		nfc.applicationInfo = new ApplicationInfo();
		nfc.applicationInfo.packageName = nfc.packageName;
		nfc.applicationInfo.processName = nfc.packageName;
		shadowOf(app.getPackageManager()).installPackage(nfc);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}

	/** The FeliCa chip's service, bound by FelicaConnection and CheckFelicaConnection. */
	public static Felica bindFelica(Application app) {
		Felica felica = new Felica();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Felica.class), felica.new LocalBinder());
		return felica;
	}

	public static void wifi(Application app) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(ni, "mTypeName", "WIFI");
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ni);
	}

	/** Runs the main looper until the condition holds (FeliCa polling reports from a timer thread). */
	public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Gives up without failing after 1000 rounds of a 10 ms sleep plus an idle, about ten
		// seconds, so callers must assert the condition themselves.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
