/*
 * Runs one DEX download over a Connection as a polled state machine on its own thread. run() calls
 * step() every 20 ms until finished is set. Each step first applies the timeouts and then runs the
 * handler for the current DexState. A reply of 5 or 16 to the opening code picks one of two
 * handshake orders. ID frames and acknowledgements follow until an ENQ opens packet reception.
 * Each DexParser pass reports back through the ParserCallback methods, which count good and failed
 * packets and can end the run. Payloads accumulate in buffer, and the outcome goes once to the
 * wrapped connection, which also serves as the TextListener.
 */
package by.garvobex.ble;

import com.google.common.base.Strings;

import android.util.Log;

import by.garvobex.ble.log.ByteLog;
import by.garvobex.ble.log.HexUtil;
import by.garvobex.dex.transfer.ByteUtil;
import by.garvobex.dex.transfer.DexCrc;
import by.garvobex.dex.transfer.DexParser;
import by.garvobex.dex.transfer.DexStreamReader;
import by.garvobex.dex.transfer.DexStreamWriter;
import by.garvobex.dex.transfer.ParseState;
import by.garvobex.dex.transfer.ParserCallback;
import by.garvobex.dex.transfer.ReadResult;
import by.garvobex.dex.transfer.WriteResult;

import java.util.Locale;

public class DexDownloader implements ParserCallback, Runnable {

    private static final String TAG = DexDownloader.class.getSimpleName();

    /**
     * ASCII DLE SOH and DLE ETX, the bytes that frame every packet sent by exchange.
     */
    private static final byte[] DLE_SOH = new byte[]{16, 1};
    private static final byte[] DLE_ETX = new byte[]{16, 3};

    private final Connection connection;
    private final DexStreamWriter writer;
    private final DexStreamReader reader;
    private final DexCrc checksum;
    private final TextListener listener;
    private final String receiveIdPattern;
    private final String sendIdPattern;
    private final boolean logging;

    private volatile DexState state = DexState.BEGINNING;
    private ByteLog byteLog = null;
    private volatile boolean finished = false;
    private volatile boolean stopRequested = false;
    /**
     * Set by appendData when DXE appears, or by finishTransfer when data exists; it picks onData
     * over onFailure and shortens the timeout to 2 s.
     */
    private boolean hasEndMarker = false;
    private boolean isMaster = false;
    private byte[] buffer = new byte[0];
    /**
     * Returned to each DexParser through getErrorCode: 1 on the first run, 0 on the single retry.
     */
    private int mode = 1;
    /**
     * Starts at -1 and is passed to readResponse. It rises on each successful exchange and on the
     * EOT after an ID, and is reset to 0 on the path that begins with DLE.
     */
    private int packetIndex = -1;
    /**
     * Lets BEGINNING survive one timeout: the first expiry only opens a second window.
     */
    private int attempts = 1;
    private int lastLength = 0;
    private int nakCount = 0;
    private int nakStreak = 0;
    private int ackCount = 0;
    /**
     * Time base for checkTimeout; reset on every state change and every received data packet.
     */
    private long lastTime = 0L;

    public DexDownloader(Connection connection, String receiveIdPattern, String sendIdPattern,
                         boolean logging) {
        // The writer, reader and listener all share this one wrapper, not the raw connection.
        this.connection = new SynchronizedSession(connection);
        this.writer = new DexStreamWriter(this.connection);
        this.reader = new DexStreamReader(this.connection);
        this.checksum = new DexCrc();
        this.listener = this.connection;
        // A null or empty pattern falls back to the built-in regex; both patterns go to every
        // DexParser.
        this.receiveIdPattern = Strings.isNullOrEmpty(receiveIdPattern)
                ? "ID1\\*[^*]*\\*[^*]*(CRANE|181|187|257|430|449|472|501E|600E|DN|3800|5800)"
                : receiveIdPattern;
        this.sendIdPattern = Strings.isNullOrEmpty(sendIdPattern)
                ? "ID1\\*[^*]*\\*[^*]*\\*[^*]*(2405|381|3909|5108|990|9985|3800|5800)" : sendIdPattern;
        this.logging = logging;
    }

    /**
     * The CRC covers the message plus DLE ETX but not DLE SOH. packetIndex advances only when the
     * write succeeds, so a failed write leaves the state and index as they were for the next step.
     */
    private WriteResult exchange(byte[] message) {
        int crc = this.checksum.crc(new byte[][]{message, DLE_ETX});
        byte[] crcBytes = this.checksum.toBytes(crc);
        WriteResult result = this.writer.write(DLE_SOH, message, DLE_ETX, crcBytes);
        if (result.isSuccess()) {
            ++this.packetIndex;
        }
        return result;
    }

    /**
     * Resets the clock so each state gets a full timeout. It then steps at once, so a chain of
     * transitions runs as nested calls in the same thread.
     */
    private void changeState(DexState newState) {
        log("State changed: " + state + " -> " + newState);
        state = newState;
        lastTime = now();
        step();
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * True only for a successful read of at least one byte whose first byte is the code.
     */
    private boolean hasCode(ReadResult result, int code) {
        return result.isSuccess() && result.getLength() >= 1
                && result.getByteAt(0) == ByteUtil.toByte(code);
    }

    /**
     * A fresh parser per message. Parsing stops early when finished is set by stop() or onAbort.
     * The payload is kept only when parseDataPacket is true, so handshake ID frames never reach
     * buffer.
     */
    private boolean receiveMessage(boolean parseDataPacket) {
        DexParser parser = createParser();
        while (!finished && parser.getState() == ParseState.READ_DEX) {
            parser.parse();
        }
        if (parser.getState() == ParseState.DONE_SUCCESSFUL) {
            if (parseDataPacket) {
                appendData(parser.getData());
            }
            return true;
        }
        return false;
    }

    private void sendLog(String message) {
        listener.onMessage(message);
    }

    /**
     * Example: a payload 'A','B',10,'D','X','E' matches at i = 3, because byte 2 is a line break.
     * Only this payload is scanned; bytes already in buffer are not rechecked. lastLength is
     * recorded even for an empty payload.
     */
    private void appendData(byte[] data) {
        lastLength = data.length;

        // "DXE" at the start of the data or of a line marks the end of the transfer
        if (!hasEndMarker && data.length >= 3) {
            for (int i = 0; i <= data.length - 3; i++) {
                if (i == 0 && data[i] == 68 && data[(i + 1)] == 88 && data[(i + 2)] == 69) {
                    hasEndMarker = true;
                    break;
                }
                if ((i > 0) && ((data[(i - 1)] == 10) || (data[(i - 1)] == 13)) && (data[i] == 68)
                        && (data[(i + 1)] == 88) && (data[(i + 2)] == 69)) {
                    hasEndMarker = true;
                    break;
                }
            }
        }
        if (data.length == 0) {
            return;
        }
        // Grows buffer by copying old and new bytes into a fresh array of the combined length.
        byte[] bufferCopy = new byte[buffer.length + data.length];
        if (buffer.length > 0) {
            System.arraycopy(buffer, 0, bufferCopy, 0, buffer.length);
        }
        System.arraycopy(data, 0, bufferCopy, buffer.length, data.length);
        buffer = bufferCopy;
    }

    /**
     * Runs only once per run. Any received bytes count as a result even without DXE, so
     * notifyFinished sends onData; an empty buffer leads to onFailure.
     */
    private void finishTransfer() {
        if (finished) {
            return;
        }
        if (buffer.length > 0) {
            hasEndMarker = true;
        }
        finished = true;
        sendLog("Done");
    }

    private void notifyFinished() {
        // A requested stop reports only onStopped, without data.
        if (stopRequested) {
            Log.d(TAG, "OnLoopFinished: OnStopped");
            listener.onStopped();
            return;
        }
        if (hasEndMarker) {
            // The received data goes out through onData as ASCII text.
            listener.onData(HexUtil.toAscii(buffer));
        } else {
            final String hexValue = byteLog != null ? byteLog.toString() : "";
            listener.onFailure(hexValue);
        }
    }

    /**
     * After a timeout, finished is set and no handler runs for this step.
     */
    private void step() {
        if (!checkTimeout()) {
            dispatchState();
        }
    }

    /**
     * The window is 2 s after lastTime once the end marker is seen, 10 s before. Example: lastTime
     * 0, no marker, now 10000 gives expiry. In BEGINNING with attempts 1 it instead grants a
     * second window, so BEGINNING can last about 20 s.
     */
    private boolean checkTimeout() {
        long currentTime = now();
        long longTimeout = lastTime + 10000L;
        long shortTimeout = lastTime + 2000L;
        if (((hasEndMarker) || (currentTime >= longTimeout)) && ((!hasEndMarker)
                || (currentTime >= shortTimeout))) {
            if ((state == DexState.BEGINNING) && (attempts == 1)) {
                ++attempts;
                lastTime = now();
            } else {
                finished = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Path after reply 5: ENQ before ID, ID, EOT, handshake 2, ACK, ENQ, packets. Path after reply
     * 16: handshake 1, ACK, ENQ before ID, ID, EOT, ENQ, packets. Packets are followed by the
     * goodbye state.
     */
    private void dispatchState() {
        switch (state) {
            case BEGINNING:
                handleBeginning();
                break;
            case WAITING_FOR_ENQ_BEFORE_RECEIVE_ID:
                handleEnqBeforeReceiveId();
                break;
            case WAITING_FOR_RECEIVE_ID:
                handleReceiveId();
                break;
            case WAITING_FOR_END_RECEIVE_ID:
                handleEndReceiveId();
                break;
            case WAITING_FOR_ACK_BEGIN_HANDSHAKE_2_AS_SLAVE:
                handleAckBeginHandshake2AsSlave();
                break;
            case WAITING_FOR_ACK_BEGIN_HANDSHAKE_1_AS_MASTER:
                handleAckBeginHandshake1AsMaster();
                break;
            case WAITING_FOR_ACK_AFTER_SEND_ID:
                handleAckAfterSendId();
                break;
            case WAITING_FOR_ENQ_START_PACKETS:
                handleEnqStartPackets();
                break;
            case RECEIVING_PACKETS:
                handleReceivingPackets();
                break;
            case RECEIVING_GOODBYE_KISS:
                handleGoodbyeKiss();
                break;
            default:
                break;
        }

    }

    /**
     * Each call clears input and sends code 5, then waits up to 2 s for one frame. A reply of 5 or
     * 16 starts a handshake; 21 (ASCII NAK) pauses 1 s. Any other reply leaves the state, so the
     * next step sends 5 again.
     */
    private void handleBeginning() {
        long currentTime;
        writer.clearInput();
        writer.sendCode(5);
        long deadline = now() + 2000L;
        currentTime = now();
        if (currentTime < deadline && !finished) {
            ReadResult readFrame = reader.readWithTimeout(2000L);

            if (hasCode(readFrame, 5)) {
                handleEnq();
            } else {
                if (hasCode(readFrame, 16)) {
                    handleDle();
                    return;
                }
                if (hasCode(readFrame, 21)) {
                    try {
                        Thread.sleep(1000L);
                        return;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * The received 5 is given to reader.setPushback just before the next handler, which also looks
     * for a frame starting with 5, runs.
     */
    private void handleEnq() {
        sendLog("Got ENQ");
        isMaster = true;
        reader.setPushback(ByteUtil.toByte(5));
        changeState(DexState.WAITING_FOR_ENQ_BEFORE_RECEIVE_ID);
    }

    private void handleDle() {
        sendLog("Got DLE");
        isMaster = false;
        reader.setPushback(ByteUtil.toByte(16));
        changeState(DexState.WAITING_FOR_ACK_BEGIN_HANDSHAKE_1_AS_MASTER);
    }

    /**
     * Reached from handleEnq and, when isMaster is false, from handleAckAfterSendId.
     */
    private void handleEnqBeforeReceiveId() {
        ReadResult result = reader.readFrame();
        if (hasCode(result, 5)) {
            sendLog("Got ENQ before receiving ID");
            writer.sendNextAck();
            changeState(DexState.WAITING_FOR_RECEIVE_ID);
        }
    }

    private void handleReceiveId() {
        if (receiveMessage(false)) {
            sendLog("Got ID packet");
            changeState(DexState.WAITING_FOR_END_RECEIVE_ID);
        }
    }

    /**
     * Code 4 ends the ID exchange and counts as a packet. If isMaster is true, the second
     * handshake follows; otherwise, reception waits for ENQ.
     */
    private void handleEndReceiveId() {
        if (hasCode(reader.readFrame(), 4)) {
            ++packetIndex;
            if (isMaster) {
                writer.sendCodeDelayed(5);
                changeState(DexState.WAITING_FOR_ACK_BEGIN_HANDSHAKE_2_AS_SLAVE);
                return;
            }
            changeState(DexState.WAITING_FOR_ENQ_START_PACKETS);
        }
    }

    /**
     * When the handshake write fails, the state stays, and the next step reads a response again
     * before resending.
     */
    private void handleAckBeginHandshake2AsSlave() {
        if (reader.readResponse(packetIndex, writer).isSuccess()) {
            sendLog("Got beginning of 2nd handshake");
            WriteResult handshake = exchange(HexUtil.toBytes("00SWR0010001R01L01"));
            if (handshake.isSuccess()) {
                changeState(DexState.WAITING_FOR_ACK_AFTER_SEND_ID);
            }
        }
    }

    private void handleAckBeginHandshake1AsMaster() {
        // The DLE that began this state counts as packet 0, however many polls its ACK takes.
        packetIndex = 0;
        if (reader.readResponse(packetIndex, writer).isSuccess()) {
            sendLog("Got beginning of 1st handshake");
            WriteResult handshake = exchange(HexUtil.toBytes("SWR0010001RR01L01"));
            if (handshake.isSuccess()) {
                changeState(DexState.WAITING_FOR_ACK_AFTER_SEND_ID);
            }
        }
    }

    private void handleAckAfterSendId() {
        if (reader.readResponse(packetIndex, writer).isSuccess()) {
            sendLog("Got ack of 2nd handshake");
            if (writer.sendCodeDelayed(4).isSuccess()) {
                if (isMaster) {
                    changeState(DexState.WAITING_FOR_ENQ_START_PACKETS);
                } else {
                    changeState(DexState.WAITING_FOR_ENQ_BEFORE_RECEIVE_ID);
                }
            }
        }
    }

    private void handleEnqStartPackets() {
        ReadResult enq = reader.readFrame();
        if (hasCode(enq, 5)) {
            sendLog("Starting DEX Download");
            writer.sendNextAck();
            changeState(DexState.RECEIVING_PACKETS);
        }
    }

    /**
     * lastTime moves with each good packet, so the 10 s window counts from the last one. Failed
     * parses only log while the run continues.
     */
    private void handleReceivingPackets() {
        if (receiveMessage(true)) {
            sendLog(String.format(Locale.US, "Receiving Data [%d]", lastLength));
            lastTime = now();
            if (hasEndMarker) {
                sendLog("Got last packet");
                changeState(DexState.RECEIVING_GOODBYE_KISS);
            }
        } else if (!finished) {
            sendLog("Error Receiving Data");
        }
    }

    /**
     * If EOT never comes, the 2 s end-marker timeout sets finished, and buffered data is still
     * delivered through onData.
     */
    private void handleGoodbyeKiss() {
        ReadResult eot = reader.readFrame();
        if (hasCode(eot, 4)) {
            finishTransfer();
        }
    }

    private DexParser createParser() {
        return new DexParser(writer, reader, checksum, this, receiveIdPattern, sendIdPattern);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    public void stop() {
        Log.d(TAG, "stop()");
        // If the run already finished, onStopped is sent here. Otherwise finished makes run() exit
        // and notifyFinished sends onStopped.
        stopRequested = true;
        if (finished) {
            Log.d(TAG, "finished: OnStopped()");
            listener.onStopped();
        } else {
            finished = true;
        }
    }

    @Override
    public void onFinish(int errorCode) {
        if (errorCode == 0) {
            nakCount = 0;
            nakStreak = 0;
            ++ackCount;
        } else {
            ++nakCount;
        }
    }

    @Override
    public int getErrorCode() {
        return mode;
    }

    @Override
    public void onStart() {
        this.finishTransfer();
    }

    @Override
    public void onAbort() {
        if (nakCount > 0) {
            ++nakStreak;
        }
        if ((nakCount > 0) && (nakStreak >= 3)) {
            finished = true;
        }
    }

    @Override
    public void run() {
        // Interrupts are swallowed, so only finished ends the loop.
        lastTime = now();
        // The reader and writer share one ByteLog. Without logging, byteLog stays null and
        // onFailure gets "".
        if (logging) {
            byteLog = ByteLog.create();
            reader.setLogger(byteLog);
            writer.setLogger(byteLog);
        }
        while (true) {
            try {
                Thread.sleep(20);
                if (!finished) {
                    this.step();
                    // Retries only once, because mode becomes 0, and only when a run ended with
                    // NAKs but no end marker, and not by stop().
                    if (finished && !stopRequested && !hasEndMarker && nakCount > 0 && mode == 1) {
                        this.sendLog("Trying again using alternate nak...");
                        Thread.sleep(3000L);
                        if (stopRequested) {
                            break;
                        }
                        // Every field except byteLog is reset, so the logged bytes cover both
                        // attempts. step() runs the new BEGINNING immediately.
                        state = DexState.BEGINNING;
                        finished = false;
                        stopRequested = false;
                        hasEndMarker = false;
                        isMaster = false;
                        buffer = new byte[0];
                        packetIndex = -1;
                        attempts = 1;
                        lastLength = 0;
                        nakCount = 0;
                        nakStreak = 0;
                        ackCount = 0;
                        lastTime = now();
                        mode = 0;
                        step();
                        continue;
                    }
                } else {
                    break;
                }
            } catch (InterruptedException ignored) {
                continue;
            }
        }
        notifyFinished();
    }

}
