/*
 * Unit checks of QkProtocol's frame builders, its 56-char frame decoding and its hex and byte
 * helpers, each compared with fixed expected values.
 */
package com.example.qkcar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QkProtocol's frames and decoding, on the examples in its own comments. */
@RunWith(RobolectricTestRunner.class)
public class QkProtocolTest {
	private final QkProtocol qk = new QkProtocol();

	@Test
	public void passwordModifyAndControlFrames() {
		// The two password frames differ only in the six digit bytes and the last byte.
		assertArrayEquals(QkProtocol.hexStr2Bytes("557000000000000025"), qk.checkPassword("000000"));
		assertArrayEquals(QkProtocol.hexStr2Bytes("556000000000000035"), qk.modifyPassword("000000"));
		assertArrayEquals(QkProtocol.hexStr2Bytes("557001020304050622"), qk.checkPassword("123456"));
		assertArrayEquals(QkProtocol.hexStr2Bytes("558001D4"), qk.sendControlCommand(1));
		// With a length of 1, only the low byte of 0x1FF is kept.
		assertArrayEquals(new byte[] { (byte) 0xFF }, QkProtocol.IntToBin(0x1FF, 1));
	}

	@Test
	public void decodesOne56CharacterFrame() {
		// Field widths in hex chars are: header 4, mileage 8, speed 4, state 2, cause 2, voltage
		// 4, voltage state 2, mode 2 and padding 28, for 56 in all. Here 0x12C = 300, 0x1F4 = 500
		// and 0x21D = 541.
		qk.setProtocoldata("AA55" + "0000012C" + "01F4" + "FF" + "80" + "021D" + "05" + "02"
				+ "0000000000000000000000000000");
		assertEquals(300, qk.retMile());
		assertEquals(500, qk.retSpeed());
		assertEquals(255, qk.retStat());
		assertEquals("80", qk.retProtCause());
		assertEquals(541, qk.retBatV());
		assertEquals(5, qk.retBatVStat());
		assertEquals(2, qk.retMode());

		// Null data decodes as zero and an empty cause rather than throwing.
		qk.setProtocoldata(null);
		assertEquals(0, qk.retMile());
		assertEquals("", qk.retProtCause());
	}

	@Test
	public void hexAndByteHelpers() {
		// Bytes are read low byte first: 0x2C + 0x01 × 256 = 300.
		assertEquals(300, QkProtocol.bytesToInt(new byte[] { 0x2C, 0x01, 0, 0 }));
		// Lower-case hex digits are not accepted and give -1.
		assertEquals(-1, QkProtocol.charToByte('a'));
		assertEquals(0xA5, QkProtocol.byteToInt((byte) 0xA5));
		// Reads 2 bytes from offset 1, high byte first: 0x01, 0x02 gives 0x0102.
		assertEquals(0x0102L, QkProtocol.BinToLong(new byte[] { 0, 1, 2 }, 1, 2));
	}
}
