package unnamed;

/**
 * Stand-in for the decoder of the original .act files, whose encoding is not reproduced here. The
 * placeholder .act files ship in the plain form that ActionSet.read parses, so decode returns the
 * bytes it is given.
 */
public final class ByteDecoder {

    private ByteDecoder() {
    }

    public static byte[] decode(byte[] data) {
        return data;
    }
}
