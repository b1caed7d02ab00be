/*
 * Copies bytes from an InputStream to an OutputStream through a reused buffer and reads a whole
 * stream into a byte array. readBytes feeds a ByteArrayOutputStream through copyToDefault, which
 * resolves the buffer size and delegates to copyTo. Checked IOExceptions from readBytes escape
 * unchanged through sneakyThrow even though it declares none. Neither stream is closed here.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamUtils
{
    public static long copyToDefault(InputStream inputStream, OutputStream outputStream, int bufferSize, int mask, Object marker) throws IOException
    {
        // When bit 2 of mask is set, the given bufferSize is replaced by DEFAULT_BUFFER_SIZE.
        if ((mask & 2) != 0)
        {
            bufferSize = kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE;
        }
        return copyTo(inputStream, outputStream, bufferSize);
    }

    public static final byte[] readBytes(InputStream input)
    {
        try
        {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(input, "<this>");
            // The buffer starts at DEFAULT_BUFFER_SIZE bytes, or larger if available() reports more, to reduce
            // regrowth.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(kotlin.io.ConstantsKt.DEFAULT_BUFFER_SIZE, input.available()));
            // The 0 buffer size is ignored because mask 2 swaps in DEFAULT_BUFFER_SIZE.
            copyToDefault(input, buffer, 0, 2, null);
            byte[] byteArray = buffer.toByteArray();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
            return byteArray;
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    public static final long copyTo(InputStream input, OutputStream out, int bufferSize) throws IOException
    {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(input, "<this>");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(out, "out");
        byte[] buffer = new byte[bufferSize];
        int bytesRead = input.read(buffer);
        long bytesCopied = 0;
        // Loops until read returns -1; a read may return fewer bytes than the buffer holds. For
        // example, 10000 bytes through an 8192-byte buffer may arrive as 8192 then 1808, so 10000
        // is returned.
        while (bytesRead >= 0)
        {
            out.write(buffer, 0, bytesRead);
            bytesCopied += bytesRead;
            bytesRead = input.read(buffer);
        }
        return bytesCopied;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Because T is erased, the cast does nothing at runtime and the original exception is
        // thrown as it is.
        throw (T) thrown;
    }
}
