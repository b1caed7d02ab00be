package unnamed;

import java.io.Closeable;

public abstract class CloseableUtils
{
    /**
     * Closes closeable after a block finishes. A null closeable does nothing.
     */
    public static final void closeFinally(Closeable closeable, Throwable exception)
    {
        try
        {
            if (closeable != null)
            {
                // With no pending exception, a failure from close propagates to the caller.
                if (exception == null)
                {
                    closeable.close();
                    return;
                }
                try
                {
                    closeable.close();
                }
                catch (Throwable closeException)
                {
                    // A close failure goes to addSuppressed with the pending exception instead of being
                    // thrown.
                    kotlin.ExceptionsKt.addSuppressed(exception, closeException);
                }
            }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
