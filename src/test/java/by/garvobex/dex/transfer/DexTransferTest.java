/*
 * Tests the DEX block layer against byte streams instead of a device. receiving() gives a
 * connection whose input is fixed bytes and whose output goes to sent, and the callback writes its
 * calls as text into calls. Each test compares the resulting state with the exact bytes answered
 * and the callbacks made.
 */
package by.garvobex.dex.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import by.garvobex.ble.Connection;
import by.garvobex.ble.NullConnection;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DexTransferTest {
    private static final int DLE = 0x10, STX = 0x02, ETB = 0x17, EOT = 0x04, ENQ = 0x05, NAK = 0x15;

    /**
     * Every connection in a test shares this buffer and nothing clears it automatically, so tests
     * that check it twice call reset() in between.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final StringBuilder calls = new StringBuilder();
    /**
     * Returned by getErrorCode(). The bad-block test shows that 1 answers a spoilt block with NAK
     * and 0 answers it with an ack.
     */
    private int errorCode = 1;

    private final ParserCallback callback = new ParserCallback() {
        @Override
        public void onFinish(int code) {
            calls.append("finish ").append(code).append(';');
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public void onStart() {
            calls.append("start;");
        }

        @Override
        public void onAbort() {
            calls.append("abort;");
        }
    };

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private Connection receiving(byte[] bytes) {
        InputStream in = new ByteArrayInputStream(bytes);
        // Only the two streams are overridden, and every other call behaves as NullConnection
        // does.
        return new NullConnection() {
            @Override
            public InputStream getInputStream() {
                return in;
            }

            @Override
            public OutputStream getOutputStream() {
                return sent;
            }
        };
    }

    /** DLE STX data DLE ETB and the block check, low byte first, spoilt on request. */
    private static byte[] block(String data, int spoil) {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(DLE);
        block.write(STX);
        block.writeBytes(ascii(data));
        block.write(DLE);
        block.write(ETB);
        // The check skips the DLE of the closing pair, so only the data and the ETB count. A spoil
        // of 1 flips the lowest bit of the low check byte.
        int crc = new DexCrc().crc(new byte[][]{ascii(data), {DLE, ETB}}) ^ spoil;
        block.writeBytes(new DexCrc().toBytes(crc));
        return block.toByteArray();
    }

    private DexParser parse(byte[] received) {
        Connection connection = receiving(received);
        DexParser parser = new DexParser(new DexStreamWriter(connection), new DexStreamReader(connection),
                new DexCrc(), callback, null, null);
        // Calls parse() at most once per received byte and stops once the state leaves READ_DEX,
        // so a parser that stops consuming cannot hang the test.
        for (int i = 0; i < received.length && parser.getState() == ParseState.READ_DEX; i++) {
            parser.parse();
        }
        return parser;
    }

    @Test
    public void blockCheckIsCrc16OverDataWithoutDle() {
        DexCrc check = new DexCrc();
        // The DLE between the halves is skipped, so this equals the CRC of 123456789.
        assertEquals(0xBB3D, check.crc(new byte[][]{ascii("1234"), {DLE}, ascii("56789")}));
        assertArrayEquals(new byte[]{0x3D, (byte) 0xBB}, check.toBytes(0xBB3D));
        // Folding both sent check bytes into the sender's CRC gives 0, which is how a receiver
        // accepts a block.
        assertEquals(0, DexCrc.updateCrcFrame(DexCrc.updateCrcFrame(0xBB3D, (byte) 0x3D), (byte) 0xBB));
        assertEquals(0xBB3D, DexCrc.updateCrc(0xBB3D, (byte) DLE));
    }

    @Test
    public void aGoodBlockIsAcknowledgedAndItsTextKept() {
        DexParser parser = parse(block("DXS*1\r\n", 0));
        assertEquals(ParseState.DONE_SUCCESSFUL, parser.getState());
        assertEquals("DXS*1\r\n", new String(parser.getData(), StandardCharsets.US_ASCII));
        assertEquals("finish 0;", calls.toString());
        // One good block is answered with DLE '0', the first ack, and reported as finish 0 with no
        // start.
        assertArrayEquals(new byte[]{DLE, '0'}, sent.toByteArray());
    }

    @Test
    public void aBadBlockGetsANakOrInAlternateModeTheLastAckAgain() {
        assertEquals(ParseState.DONE_WITH_ERROR, parse(block("DXS*1\r\n", 1)).getState());
        assertEquals("finish 1;abort;", calls.toString());
        assertArrayEquals(new byte[]{NAK}, sent.toByteArray());

        sent.reset();
        // With errorCode 0, a fresh parser answers DLE '1', the ack that comes before the first
        // DLE '0' in the alternation.
        errorCode = 0;
        assertEquals(ParseState.DONE_WITH_ERROR, parse(block("DXS*1\r\n", 1)).getState());
        assertArrayEquals(new byte[]{DLE, '1'}, sent.toByteArray());
    }

    @Test
    public void enqAbortsAndEotSignalsTheEndOutsideABlock() {
        assertEquals(ParseState.DONE_WITH_ERROR, parse(new byte[]{ENQ}).getState());
        // ENQ outside a block ends the run with abort only and no finish.
        assertEquals("abort;", calls.toString());

        calls.setLength(0);
        sent.reset();
        assertEquals(ParseState.READ_DEX, parse(new byte[]{EOT}).getState());
        assertEquals("start;", calls.toString());
        // A lone EOT calls onStart, sends nothing and leaves the parser reading.
        assertEquals(0, sent.size());
    }

    @Test
    public void aPushedBackByteIsReadFirst() {
        DexStreamReader reader = new DexStreamReader(receiving(ascii("AB")));
        reader.setPushback((byte) 'Z');
        // The pushed-back byte is read first and the stream then carries on, so A follows Z and B
        // follows 0x80. The 0x80 case shows a negative byte kept intact.
        assertArrayEquals(ascii("ZA"), reader.readFrame(2).getData());
        reader.setPushback((byte) 0x80);
        assertArrayEquals(new byte[]{(byte) 0x80, 'B'}, reader.readFrame(2).getData());
    }

    @Test
    public void readResponseWantsTheAckOfThePacketNumber() {
        // Input: the even ack, the same ack again, DLE ';', the odd ack, and a lone DLE.
        Connection connection = receiving(new byte[]{DLE, '0', DLE, '0', DLE, ';', DLE, '1', DLE});
        DexStreamReader reader = new DexStreamReader(connection);
        DexStreamWriter writer = new DexStreamWriter(connection);
        assertTrue(reader.readResponse(2, writer).isSuccess());
        // Packet 1 wants DLE '1', so the repeated DLE '0' fails. The next call answers DLE ';'
        // with ENQ and keeps reading until it reaches DLE '1'.
        assertFalse(reader.readResponse(1, writer).isSuccess());
        assertTrue(reader.readResponse(1, writer).isSuccess());
        assertArrayEquals(new byte[]{ENQ}, sent.toByteArray());

        assertFalse(reader.readResponse(1, writer).isSuccess());
        // With only a DLE left the call fails, and readFrame can still read that DLE afterwards.
        assertEquals(DLE, reader.readFrame().getByteAt(0));
    }

    @Test
    public void acksAlternateAndARepeatOrNakIsSentOnRequest() {
        DexStreamWriter writer = new DexStreamWriter(receiving(new byte[0]));
        writer.sendNextAck();
        writer.sendNextAck();
        writer.sendNextAck();
        writer.sendResponse(0);
        writer.sendResponse(1);
        // Acks alternate starting from DLE '0'. sendResponse(0) repeats the last ack, and
        // sendResponse(1) sends NAK.
        assertArrayEquals(new byte[]{DLE, '0', DLE, '1', DLE, '0', DLE, '0', NAK}, sent.toByteArray());
    }
}
