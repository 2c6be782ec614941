/*
 * Builds a text log of byte traffic: create stamps the start time, appendBytes adds one
 * comma-separated "delta direction hex" entry per byte, and toString returns the log so far.
 */
package by.garvobex.ble.log;

public class ByteLog {

    private StringBuilder builder;

    private long startTime;

    private ByteLog(StringBuilder builder, long startTime) {
        this.builder = builder;
        this.startTime = startTime;
    }

    public static ByteLog create() {
        return new ByteLog(new StringBuilder(), now());
    }

    private void appendEntry(long delta, String direction, String byteHex) {
        // No comma goes before the first entry, so the log never starts with one.
        if (builder.length() > 0) {
            builder.append(",");
        }
        builder.append(delta)
                .append(" ")
                .append(direction)
                .append(" ")
                .append(byteHex);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private long elapsedMillis() {
        return now() - startTime;
    }

    public void appendBytes(String type, byte[] bytes) {
        // The delta is taken once per call, so {0x01, 0x2A} sent as "TX" 15 ms after create gives
        // "15 TX  1,15 TX 2A".
        long delta = elapsedMillis();
        for (byte b : bytes) {
            String hex = HexUtil.toHex(b);
            appendEntry(delta, type, hex);
        }
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
