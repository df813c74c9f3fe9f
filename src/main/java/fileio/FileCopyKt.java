/*
 * Copies what a readable channel yields into a file channel, forces the written content to storage
 * and closes both channels, even when copying throws. Up to API 23 the bytes go through stream
 * wrappers and a 4096-byte buffer; later versions use a single transferFrom.
 */
package fileio;

import android.annotation.SuppressLint;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

import java.util.Objects;

public final class FileCopyKt
{
    @SuppressLint("LambdaLast")
    public static final void copyChannel(ReadableByteChannel readableByteChannel, FileChannel fileChannel) throws IOException
    {
        Objects.requireNonNull(readableByteChannel, "input");
        Objects.requireNonNull(fileChannel, "output");

        try
        {
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            {
                InputStream is = Channels.newInputStream(readableByteChannel);
                OutputStream os = Channels.newOutputStream(fileChannel);
                byte[] buf = new byte[4096];
                int readSize;
                while((readSize = is.read(buf)) > 0)
                {
                    os.write(buf, 0, readSize);
                }
            }
            else
            {
                // Writes start at file position 0, and the Long.MAX_VALUE count puts no limit
                // short of the source's end.
                fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
            }
            fileChannel.force(false);
        }
        finally
        {
            readableByteChannel.close();
            fileChannel.close();
        }
    }
}
